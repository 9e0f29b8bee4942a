package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.AppMetricaAnalytics
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.NetworkInfo
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.net.retryingRead
import ir.belrivel.notes.notify.NoteNotifier
import ir.belrivel.notes.upload.UploadQueue
import ir.belrivel.notes.util.AppForeground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CaptureViewModel(application: Application) : AndroidViewModel(application) {
    private var pollJob: Job? = null

    /**
     * Polls the server every 3 seconds while any note is in progress, and
     * reports and announces each note that finishes.
     */
    private fun startPolling() {
        val app = getApplication<Application>()
        pollJob = viewModelScope.launch {
            while (true) {
                // The wait comes first, so the first poll runs 3 seconds after polling starts.
                delay(3_000)
                // Snapshot the in-progress ids before the refresh below replaces the list.
                // Completion is detected by comparing this snapshot with the refreshed statuses,
                // so taking it later would find nothing finished.
                val inProgress = NotesRepository.notes.value
                    .filter { it.status.inProgress }
                    .map { it.id }
                    .toSet()
                // Record partial transcripts before the refresh. A note whose partial is dropped
                // in this same poll still counts later as a completed continuation.
                NotesRepository.notes.value.forEach { note ->
                    if (note.partial != null) seenPartial.add(note.id)
                }
                if (NetworkInfo.isOnline(app)) {
                    try {
                        // Taken before the request starts, so this time is never later than the
                        // fetched list.
                        val pollStart = System.currentTimeMillis()
                        val fresh = retryingRead(app, "poll listNotes") { listNotes() }
                        NotesRepository.setAll(fresh)
                        UploadQueue.settleSentTails(app, fresh, pollStart)
                    } catch (e: ApiException) {
                        // A 401 signs out, other API errors are reported, and anything else is
                        // ignored. In every case the loop goes on to the next cycle.
                        if (e.httpStatus == 401) Session.signOut() else reportApi(e, "poll listNotes")
                    } catch (_: Exception) {
                        // keep polling, try again next cycle
                    }
                }
                // Notes that were in progress before this cycle and have now finished.
                val completed = NotesRepository.notes.value
                    .filter { it.id in inProgress && !it.status.inProgress }
                completed.forEach { note ->
                    // Bucketed values only — never note text.
                    when (note.status) {
                        NoteStatus.Ready -> {
                            // A note with zero speakers is reported as one.
                            val speakers = note.speakerCount.coerceAtLeast(1)
                            // Duration in whole seconds, clamped to 0 if updatedAt is before
                            // createdAt. For example, createdAt 10_000 and updatedAt 160_000 give
                            // 150 s, which is bucketed against 30/120/300/900.
                            val segmentBucket = PostHogAnalytics.bucket(
                                ((note.updatedAt - note.createdAt) / 1000).coerceAtLeast(0L),
                                listOf(30L, 120L, 300L, 900L),
                            )
                            AppMetricaAnalytics.transcriptionReady(
                                speakers,
                                segmentBucket,
                            )
                            // The same transition, reported to PostHog.
                            PostHogAnalytics.noteReady(
                                true,
                                speakers,
                                PostHogAnalytics.bucket(
                                    note.text.length.toLong(), listOf(200L, 1_000L, 5_000L, 20_000L),
                                ),
                                PostHogAnalytics.bucket(
                                    ((note.updatedAt - note.createdAt) / 1000).coerceAtLeast(0L),
                                    listOf(30L, 120L, 300L, 900L),
                                ),
                            )
                            val partial = note.partial
                            if (partial != null) {
                                // A note that is still partial reports partial readiness.
                                // Otherwise, a note seen earlier as partial reports a completed
                                // continuation once, because remove clears its id.
                                val np = partialNumbers(partial)
                                PostHogAnalytics.partialNoteReady(np.covered, np.total, copyVariant(me.value))
                            } else if (seenPartial.remove(note.id)) {
                                PostHogAnalytics.partialContinueCompleted()
                            }
                        }
                        NoteStatus.Empty -> PostHogAnalytics.noteEmptyNoSpeech()
                        NoteStatus.Failed -> PostHogAnalytics.noteFailed("stt_error")
                        else -> {}
                    }
                    // Analytics above are sent for every finished note. Only statuses with a
                    // heading get a notification or an on-screen completion.
                    if (NoteNotifier.headingFor(note.status) == null) return@forEach
                    if (AppForeground.isForeground) {
                        // In the foreground, skip the system notification
                        // and emit a completion for the screen instead.
                        _noteCompletions.tryEmit(
                            NoteCompletion(note.id, note.title, note.status),
                        )
                    } else {
                        NoteNotifier.post(app, note.id, note.title, note.status)
                    }
                }
                // Checked after the refresh. While offline, the loop keeps running as long as the
                // local list still shows notes in progress. Clearing pollJob lets polling start
                // again later.
                if (NotesRepository.notes.value.none { it.status.inProgress }) {
                    pollJob = null
                    return@launch
                }
            }
        }
    }

    /**
     * tryEmit never suspends. With no collector the completion is dropped, since there is no
     * replay, and once 8 are pending, further ones are dropped.
     */
    private val _noteCompletions =
        MutableSharedFlow<NoteCompletion>(extraBufferCapacity = 8)

    /**
     * Ids of notes seen with a partial transcript, so that a later full
     * result counts as a completed continuation.
     */
    private val seenPartial = mutableSetOf<String>()

    /**
     * Rename a note on the server and store the returned note. When the
     * trimmed title equals the current one, only [onDone] is called.
     * [onError] is called if the request fails.
     */
    fun renameNote(
        id: String,
        title: String,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        // The trimmed title is only compared here; the request sends the title as given. A note
        // missing from the local list always triggers a request.
        val before = NotesRepository.notes.value.find { it.id == id }
        if (before != null && title.trim() == before.title) {
            // Nothing actually changed — don't fire a server round-trip
            // (and don't count an edit) for a no-op rename.
            onDone()
            return
        }
        PostHogAnalytics.noteEdited("title")
        viewModelScope.launch {
            try {
                // The request runs on the IO dispatcher, and the store update after it runs back
                // in viewModelScope.
                val updated = withContext(Dispatchers.IO) {
                    renameNoteRequest(getApplication<Application>(), id, title)
                }
                NotesRepository.upsert(updated)
                onDone()
            } catch (e: ApiException) {
                // On 401 neither onError nor onDone is called.
                if (e.httpStatus == 401) {
                    Session.signOut()
                } else {
                    reportApi(e, "renameNote", id)
                    onError()
                    onDone()
                }
            } catch (e: Exception) {
                reportApi(e, "renameNote", id)
                onError()
                onDone()
            }
        }
    }

    /**
     * Update a note's text (and optionally its title) on the server and
     * store the returned note. A [newTitle] of null leaves the title
     * untouched. Calls [onError] if the request fails.
     */
    fun updateNoteText(
        id: String,
        newText: String,
        newTitle: String? = null,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        val before = NotesRepository.notes.value.find { it.id == id }
        // Each edited field is counted only if it actually changed.
        if (newTitle != null && before != null && newTitle.trim() != before.title) {
            PostHogAnalytics.noteEdited("title")
        }
        if (before != null && newText.trim() != before.text) {
            PostHogAnalytics.noteEdited("text")
        }
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    updateNoteTextRequest(getApplication<Application>(), id, newText, newTitle)
                }
                NotesRepository.upsert(updated)
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "updateNoteText", id)
                onError()
                onDone()
            } catch (e: Exception) {
                reportApi(e, "updateNoteText", id)
                onError()
                onDone()
            }
        }
    }

    /**
     * Save a note's markdown body: updates the local copy first, then syncs
     * to the server. Restores the previous note and calls [onError] if the
     * request fails.
     */
    fun updateNoteBody(
        id: String,
        bodyMd: String,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        // Counted before the request, so failed saves are counted too.
        PostHogAnalytics.noteEdited("body")
        viewModelScope.launch {
            // The previous note is kept so a failed request can restore it. A note missing locally
            // gets no local change and no rollback.
            val before = NotesRepository.notes.value.find { it.id == id }
            if (before != null) {
                NotesRepository.upsert(before.copy(text = bodyMd))
            }
            try {
                val updated = withContext(Dispatchers.IO) {
                    updateNoteBodyRequest(getApplication<Application>(), id, bodyMd)
                }
                NotesRepository.upsert(updated)
                onDone()
            } catch (e: ApiException) {
                // Restored before signing out, so the local copy never keeps the unsaved body.
                if (before != null) NotesRepository.upsert(before)
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "updateNoteBody", id)
                onError()
                onDone()
            } catch (e: Exception) {
                if (before != null) NotesRepository.upsert(before)
                reportApi(e, "updateNoteBody", id)
                onError()
                onDone()
            }
        }
    }

    /**
     * Save a corrected transcript to the server and update the local
     * store. [useCleaned] picks whether [text] replaces the cleaned or the
     * raw variant. Calls [onError] if the request fails.
     */
    fun correctNoteTranscript(
        id: String,
        text: String,
        useCleaned: Boolean,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        PostHogAnalytics.noteEdited("transcript")
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    // Only the named variant is sent; the other argument keeps its default.
                    if (useCleaned) {
                        correctNoteTranscriptRequest(getApplication<Application>(), id, cleaned = text)
                    } else {
                        correctNoteTranscriptRequest(getApplication<Application>(), id, raw = text)
                    }
                }
                NotesRepository.upsert(updated)
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "correctNoteTranscript", id)
                onError()
                onDone()
            } catch (e: Exception) {
                reportApi(e, "correctNoteTranscript", id)
                onError()
                onDone()
            }
        }
    }

    /**
     * Ask the server to regenerate a note and store the returned note.
     * Calls [onError] if the request fails.
     */
    fun regenerateNote(
        id: String,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        PostHogAnalytics.noteRegenerateAccepted()
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    regenerateNoteRequest(getApplication<Application>(), id)
                }
                NotesRepository.upsert(updated)
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "regenerateNote", id)
                onError()
                onDone()
            } catch (e: Exception) {
                reportApi(e, "regenerateNote", id)
                onError()
                onDone()
            }
        }
    }

    /**
     * Replace a note's tag list on the server, then refresh the tag
     * suggestions so a newly created tag shows up in later pickers.
     * A 401 signs out without calling [onError].
     */
    fun updateNoteTags(
        id: String,
        tags: List<String>,
        onError: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    saveNoteTags(getApplication<Application>(), id, tags)
                }
                NotesRepository.upsert(updated)
                // Suggestions refresh only after a successful save. This method has no onDone.
                refreshTagSuggestions()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "updateNoteTags", id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "updateNoteTags", id)
                onError()
            }
        }
    }
}
