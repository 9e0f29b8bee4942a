package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.net.retryingRead
import ir.belrivel.notes.upload.UploadQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Notes list/detail with background sync.
 * Polls while any note is in progress.
 */
class CaptureViewModel(application: Application) : AndroidViewModel(application) {

    val notes = NotesRepository.notes
    val busyIds = NotesRepository.busyIds

    val error = UploadQueue.showServerFailure

    /** Non-null while a search is active. */
    private val _searchResults = MutableStateFlow<List<Note>?>(null)
    val searchResults: StateFlow<List<Note>?> = _searchResults

    /**
     * True once a `fetchNotes()` attempt has completed (success or failure).
     */
    private val _firstLoadDone = MutableStateFlow(false)
    val firstLoadDone: StateFlow<Boolean> = _firstLoadDone

    // ── List ───────────────────────────────────────────────────────────────

    /**
     * Load all server notes into the local cache and reconcile.
     * Errors are swallowed; a failed fetch leaves the local list as it is.
     */
    suspend fun fetchNotes() {
        try {
            // Taken before retryingRead, so the time comes before every retry attempt of this
            // fetch.
            val sentAtMs = System.currentTimeMillis()
            val serverNotes = retryingRead(getApplication(), "fetchNotes") {
                // The IO switch is inside the retry block, so every attempt runs off the main
                // thread.
                withContext(Dispatchers.IO) { loadAllNotes() }
            }

            NotesRepository.setAll(serverNotes)
            // Settle uncertain tail sends for the notes in this reconcile,
            // judged against the time the fetch started.
            UploadQueue.settleSentTails(getApplication(), serverNotes, sentAtMs)

            // Reconcile: drop local rows missing from the server list, off the
            // main thread.
            val serverIds = serverNotes.mapTo(HashSet()) { it.id }
            withContext(Dispatchers.IO) { NotesRepository.pruneUnknown(serverIds) }

            // Auto-poll while any note is processing.
            ensurePolling()
        } catch (e: ApiException) {
            // A 401 signs out without reporting. Other API errors are reported, and the cache is
            // left untouched.
            if (e.httpStatus == 401) {
                // 401 → session expired; sign out.
                Session.signOut()
            } else {
                reportApi(e, "fetchNotes")
            }
        } catch (_: Exception) {
            // Offline / unparsable response: keep whatever is in the local cache.
        } finally {
            // Always flip firstLoadDone so the UI never stays in a hollow loading state.
            _firstLoadDone.value = true
        }
    }

    // ── Search ─────────────────────────────────────────────────────────────

    private var searchJob: Job? = null

    /**
     * Searches notes off the main thread and publishes the results to
     * [searchResults]. A new search cancels the previous one.
     */
    fun searchNotes(q: String) {
        // Cancelling first keeps an older, slower search from overwriting the results of a newer
        // query.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            try {
                _searchResults.value = withContext(Dispatchers.IO) { searchLocal(q) }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "searchNotes")
            } catch (_: Exception) {
                /* offline — leave previous results */
            }
        }
    }

    fun clearSearch() {
        // Cancelled before clearing, so an in-flight search cannot publish results again after the
        // search is closed.
        searchJob?.cancel()
        _searchResults.value = null
    }

    // ── Detail ─────────────────────────────────────────────────────────────

    private var noteDetailJob: Job? = null

    fun fetchNoteDetail(id: String) {
        // Only the latest detail request may upsert. An earlier one is cancelled so it cannot land
        // after a newer one.
        noteDetailJob?.cancel()
        noteDetailJob = viewModelScope.launch {
            try {
                val sentAtMs = System.currentTimeMillis()
                val note = withContext(Dispatchers.IO) { loadNote(id) }
                NotesRepository.upsert(note)
                // Settle this note's tail send against the time the fetch started.
                UploadQueue.settleSentTails(getApplication(), listOf(note), sentAtMs)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "fetchNoteDetail", id)
            } catch (e: Exception) {
                reportApi(e, "fetchNoteDetail", id)
            }
        }
    }

    /**
     * Asks the server to generate the Jozve answer for a note, then refreshes
     * the note's detail.
     *
     * [onError] fires when the request fails (other than with 401) so the
     * caller can reset its pending state.
     */
    fun generateJozve(id: String, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { requestJozve(id) }
                // Refresh detail so the new answer state arrives.
                fetchNoteDetail(id)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                } else {
                    reportApi(e, "generateJozve", id)
                    // Not called on 401, since signing out replaces the caller's pending state
                    // anyway.
                    onError()
                }
            } catch (e: Exception) {
                reportApi(e, "generateJozve", id)
                onError()
            }
        }
    }

    // ── Auto-poll ──────────────────────────────────────────────────────────

    private var pollJob: Job? = null

    internal fun ensurePolling() {
        // Polling starts only when some note is in progress. When none is, nothing is started.
        if (notes.value.any { it.status.inProgress }) {
            // "!= true" treats both no job and a finished job as stopped, so at most one poll loop
            // runs at a time.
            if (pollJob?.isActive != true) startPolling()
        }
    }

}
