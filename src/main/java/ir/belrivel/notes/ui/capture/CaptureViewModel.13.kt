package ir.belrivel.notes.ui.capture

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.recording.PendingReview
import ir.belrivel.notes.recording.RecordingCoordinator
import ir.belrivel.notes.recording.RecordingService
import ir.belrivel.notes.recording.RecordingSession
import ir.belrivel.notes.recording.TakeStore
import ir.belrivel.notes.upload.ContinueResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.io.File

class CaptureViewModel(application: Application) : AndroidViewModel(application) {

    private var appendTargetNoteId: String? = null

    private var collectionTargetId: String? = null
    private val _state = MutableStateFlow<CaptureState>(CaptureState.Idle)

    private var recordObserverJob: Job? = null

    val state: StateFlow<CaptureState> = _state

    /** Checks whether a partial note can be continued and reports the outcome through
     *  [onDone]; a 401 signs the session out instead. */
    fun continuePartial(
        note: Note,
        onDone: (PartialOutcome) -> Unit,
        tailOnDevice: Boolean,
    ) {
        // Without partial data nothing is launched and onDone is never called.
        val partial = note.partial ?: return
        val remaining = partialNumbers(partial).remaining
        viewModelScope.launch {
            val result = try {
                withContext(Dispatchers.IO) { continueNote(note) }
            } catch (e: Exception) {
                // On a 401, onDone is never called; the sign-out replaces any outcome.
                if (e is ApiException && e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                // Any other failure is a failed check; analytics still records whether
                // the plan would cover the remainder.
                val fits = me.value?.entitlements?.remaining?.let { it >= remaining }
                PostHogAnalytics.partialContinueTapped(
                    remaining = remaining,
                    planFits = fits == true,
                    tailOnDevice = tailOnDevice,
                )
                onDone(PartialOutcome.CheckFailed)
                return@launch
            }
            PostHogAnalytics.partialContinueTapped(
                remaining = remaining,
                planFits = result == ContinueResult.Started,
                tailOnDevice = tailOnDevice,
            )
            val outcome = when (result) {
                ContinueResult.Started -> PartialOutcome.Started
                ContinueResult.NeedsPlan -> PartialOutcome.NeedsPlan
                ContinueResult.NoTail -> PartialOutcome.NoTail
            }
            onDone(outcome)
        }
    }

    /**
     * Retries a partial note from a freshly picked [uri]. [onDone] reports where the
     * attempt landed.
     */
    fun repickPartial(
        note: Note,
        uri: Uri,
        onDone: (PartialOutcome) -> Unit,
    ) {
        val partial = note.partial ?: return
        val app = getApplication<Application>()
        viewModelScope.launch {
            repickPartialBody(onDone, note, app, uri, partial)
        }
    }

    /** Start recording through the foreground service. [CaptureState.Recording] is
     *  published right away; nothing happens while a take is already active. */
    fun startRecording() {
        // Both the session flag and the coordinator are checked, so a second tap can't start a
        // second take.
        if (RecordingSession.active.value || RecordingCoordinator.isActive) return
        val app = getApplication<Application>()
        app.startService(RecordingService.startIntent(app))
        // Recording is published before the service confirms; observeSession falls back to Idle if
        // the mic doesn't open within 2s.
        _state.value = CaptureState.Recording(0)
        _levels.value = emptyList()
        observeSession()
    }

    /**
     * Waits up to 2s for the session to start; a timeout means the mic never opened
     * and the state falls back to Idle. Otherwise the session is watched until it
     * ends, then the levels are cleared.
     */
    private fun observeSession() {
        // Only one observer may watch the session; a previous one is cancelled first.
        recordObserverJob?.cancel()
        recordObserverJob = viewModelScope.launch {
            val started = withTimeoutOrNull(2_000) { awaitRecordingStart() }
            if (started == null) {
                // The mic never opened.
                PostHogAnalytics.recordFailed("mic_open_timeout")
                // Only a state still showing Recording is reset, so a review or other state set
                // meanwhile is kept.
                if (_state.value is CaptureState.Recording) _state.value = CaptureState.Idle
                _levels.value = emptyList()
                return@launch
            }
            PostHogAnalytics.recordingStarted()
            // coroutineScope waits for everything watchLevels starts before the levels are
            // cleared.
            coroutineScope { watchLevels() }
            _levels.value = emptyList()
        }
    }

    /** Pause or resume the live take through the service. */
    fun togglePause() {
        if (_state.value !is CaptureState.Recording) return
        val app = getApplication<Application>()
        // The action follows the session's paused flag, not the UI state.
        val action = if (RecordingSession.paused.value) "ir.belrivel.notes.ACTION_RECORD_RESUME"
        else "ir.belrivel.notes.ACTION_RECORD_PAUSE"
        app.startService(Intent(app, RecordingService::class.java).setAction(action))
    }

    /** Stop the recording and stage the finished take for review. The service answers
     *  with the take through [PendingReview]; without an answer within 3s the state
     *  falls back to Idle, [onFailed] runs and the takes are rescanned. */
    fun finishToReview(onFailed: () -> Unit) {
        val app = getApplication<Application>()
        // Expect the answer before sending the stop so it can't be missed.
        val ack = PendingReview.expect()
        app.startService(
            Intent(app, RecordingService::class.java).setAction("ir.belrivel.notes.ACTION_RECORD_STOP_REVIEW"),
        )
        viewModelScope.launch {
            val take = withTimeoutOrNull(3_000) { ack.await() }
            // The observer is cancelled whether or not the take arrived, so the level watcher
            // never outlives the stop.
            recordObserverJob?.cancel()
            _levels.value = emptyList()
            if (take == null) {
                _state.value = CaptureState.Idle
                onFailed()
                // A missing answer doesn't show whether the take was written, so the takes are
                // rescanned.
                rescanTakesSoon()
            } else {
                PostHogAnalytics.recordingStopped(take.seconds)
                _state.value = recordedReview(take.file, take.seconds)
            }
        }
    }

    /** Stage a finished record take for review, clearing any append or collection
     *  target. */
    fun enterReview(
        file: File,
        seconds: Int,
    ) {
        // A different recorded take still under review is offered for recovery
        // instead of being dropped.
        reviewOf(_state.value)
            ?.takeIf { it.recorded }
            ?.takeIf { it.file.path != file.path }
            ?.let { predecessor ->
                offerRecoverable(
                    RecoverableTake(
                        predecessor.file,
                        wholeTakeSeconds(predecessor),
                        TakeStore.startedAt(predecessor.file),
                    ),
                )
            }
        // Both targets are cleared so a new recorded take is never attached to an earlier note or
        // collection.
        appendTargetNoteId = null
        collectionTargetId = null
        _state.value = recordedReview(file, seconds)
    }

    /** Re-record from the review state: a recorded take that isn't being stored is
     *  discarded and a fresh recording starts. */
    fun reRecord() {
        val review = _state.value as? CaptureState.UploadReview ?: return
        // A take that is being stored is never deleted here.
        if (!review.recorded || review.storing) return
        runCatching { review.file.delete() }
        // Idle is set first because startRecording returns early while a take is still active, and
        // the discarded review must not stay on screen.
        _state.value = CaptureState.Idle
        startRecording()
    }

    /**
     * Stages [file] in upload review and reads its duration in the background.
     */
    fun beginUploadReview(
        file: File,
        isWholeVideo: Boolean = false,
    ) {
        // A different file under review is superseded, so its copy is deleted.
        (_state.value as? CaptureState.UploadReview)?.takeIf { it.file.path != file.path }?.let {
            // A failed delete is ignored; the new file is staged regardless.
            runCatching { it.file.delete() }
        }
        PostHogAnalytics.captureStarted("upload")
        _state.value =
            CaptureState.UploadReview(
                file,
                null,
                isWholeVideo,
            )
        // The duration is folded into whatever state is current once it is read.
        viewModelScope.launch {
            // A null duration is folded in as is.
            val seconds = durationReader(file)
            while (true) {
                val current = _state.value
                // The loop retries whenever the state changed between the read and the write, so
                // the duration is folded into the latest state and never overwrites a newer one;
                // the file path is passed so the current state can be matched against this file.
                if (_state.compareAndSet(current, current.withDurationRead(file.path, seconds))) break
            }
        }
    }

    /** Reads a media file's duration in seconds. */
    internal var durationReader: suspend (File) -> Double?

    /** Copies a picked source into app storage, reporting progress and honouring a
     *  cancel check. */
    internal var copier: (Context, Uri, Long?, (Float) -> Unit, () -> Boolean) -> File

}
