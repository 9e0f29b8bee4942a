package ir.belrivel.notes.ui.capture

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.AppMetricaAnalytics
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.recording.RecordingCoordinator
import ir.belrivel.notes.recording.RecordingService
import ir.belrivel.notes.recording.RecordingSession
import ir.belrivel.notes.recording.TakeStore
import ir.belrivel.notes.upload.UploadQueue
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CaptureViewModel(application: Application) : AndroidViewModel(application) {

    private var appendTargetNoteId: String? = null
    private var collectionTargetId: String? = null
    private var entitlementsJob: Job? = null
    private var pollJob: Job? = null
    private var recordObserverJob: Job? = null
    private var takesScanned = false

    private val _state = MutableStateFlow<CaptureState>(CaptureState.Idle)

    private val _levels = MutableStateFlow<List<Float>>(emptyList())

    private val _storedItemId = MutableStateFlow<String?>(null)

    private val _recoverable = MutableStateFlow<List<RecoverableTake>>(emptyList())
    val recoverable: StateFlow<List<RecoverableTake>> = _recoverable

    // Stores the take in the background and reports it to analytics; returns the stored item's id,
    // or null when nothing was stored. The append/collection targets are consumed on success.
    private suspend fun storeTake(
        file: File,
        durationSec: Int,
        method: String,
        templateId: String?,
        isWholeVideo: Boolean,
        firstMinutes: Int?,
    ): String? {
        // Read the targets before suspending so this enqueue uses the values set at call time.
        val appendTo = appendTargetNoteId
        val collectionId = collectionTargetId
        val itemId = withContext(Dispatchers.IO) {
            UploadQueue.enqueue(
                getApplication(),
                appendToNoteId = appendTo,
                file = file,
                seconds = durationSec,
                wholeVideo = isWholeVideo,
                method = method,
                templateId = templateId,
                collectionId = collectionId,
                firstMinutes = firstMinutes,
            )
        } ?: return null
        val seconds = durationSec.toLong()
        AppMetricaAnalytics.transcriptionStarted(
            method,
            PostHogAnalytics.bucket(seconds, listOf(60L, 300L, 900L, 3600L)),
            appendTo != null,
        )
        if (appendTo != null) {
            PostHogAnalytics.appendVoiceCompleted(seconds)
        } else {
            PostHogAnalytics.noteCreated(method, seconds)
        }
        // Clearing happens only after a successful store, so a failed store keeps the targets for
        // a retry.
        appendTargetNoteId = null
        collectionTargetId = null
        return itemId
    }

    fun setAppendTarget(noteId: String?) {
        appendTargetNoteId = noteId
    }

    fun setCollectionTarget(collectionId: String?) {
        collectionTargetId = collectionId
    }

    fun retryUpload(id: String) {
        UploadQueue.retry(getApplication(), id)
    }

    fun removeUpload(id: String) {
        UploadQueue.remove(getApplication(), id)
    }

    // Adds the take to the recovery list unless a take with the same file path is already there.
    private fun offerRecoverable(take: RecoverableTake) {
        _recoverable.update {
            // Matching by path means repeated or forced scans never list the same file twice.
            if (it.any { r -> r.file.path == take.file.path }) it else it + take
        }
    }

    /**
     * Looks for unsent takes on disk and offers each one for recovery. Runs only once unless
     * [force] is set, and does nothing while a recording is in progress. A take's length comes
     * from [durationReader], falling back to an estimate from the file size.
     */
    fun scanForUnsentTakes(force: Boolean = false) {
        if (takesScanned && !force) return
        // The flag is set even when the scan below bails out for an active recording, so only a
        // forced scan retries.
        takesScanned = true
        viewModelScope.launch {
            if (RecordingSession.active.value || RecordingCoordinator.isActive) return@launch
            // Leave out the recorded take currently under review and the session's own take.
            val currentReviewPath = reviewOf(_state.value)?.takeIf { it.recorded }?.file?.absolutePath
            val exclude = setOfNotNull(currentReviewPath, RecordingSession.takePath)
            val app = getApplication<Application>()
            withContext(Dispatchers.IO) { findUnsentTakes(app, exclude) }.forEach {
                // A reader result that rounds to 0 (below 0.5 s) or is null falls back to the size
                // estimate.
                val dur = durationReader(it)?.roundToInt()?.takeIf { s -> s > 0 }
                    ?: TakeStore.estimateSeconds(it.length())
                offerRecoverable(RecoverableTake(it, dur, TakeStore.startedAt(it)))
            }
        }
    }

    /** Runs a forced [scanForUnsentTakes] after a 4 second delay. */
    fun rescanTakesSoon() {
        viewModelScope.launch {
            delay(4_000)
            scanForUnsentTakes(force = true)
        }
    }

    fun recoverTake(t: RecoverableTake) {
        // The take leaves the list even when review is not opened. It stays on disk, so a forced
        // scan offers it again.
        _recoverable.update { list -> list.filterNot { it.file.path == t.file.path } }
        if (_state.value is CaptureState.Idle && t.file.exists()) {
            // A recovered take is always stored as a new item, never appended or filed into a
            // collection.
            appendTargetNoteId = null
            collectionTargetId = null
            _state.value = recordedReview(t.file, t.seconds)
        }
    }

    /**
     * Only the list is cleared; the files remain and reappear on the next forced scan.
     */
    fun postponeRecoveredTakes() { _recoverable.value = emptyList() }

    fun deleteRecoveredTake(t: RecoverableTake) {
        _recoverable.update { list -> list.filterNot { it.file.path == t.file.path } }
        // A failed delete is ignored, and the entry is already gone from the list.
        runCatching { t.file.delete() }
    }

    fun reset() {
        val app = getApplication<Application>()
        val job = recordObserverJob
        // The cancel is sent only while this model is still observing a live session.
        if (job != null && job.isActive && RecordingSession.active.value) {
            // Ask the service to cancel the recording that is still running.
            app.startService(
                Intent(app, RecordingService::class.java).setAction("ir.belrivel.notes.ACTION_RECORD_CANCEL"),
            )
        }
        recordObserverJob?.cancel()
        _levels.value = emptyList()
        _state.value = CaptureState.Idle
        _storedItemId.value = null
        appendTargetNoteId = null
        collectionTargetId = null
    }

    override fun onCleared() {
        recordObserverJob?.cancel()
        pollJob?.cancel()
        entitlementsJob?.cancel()
        super.onCleared()
    }
}
