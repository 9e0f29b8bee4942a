package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.data.NoteShare
import ir.belrivel.notes.data.Published
import ir.belrivel.notes.data.TasksRepository
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each action runs its remote call on Dispatchers.IO and its callbacks on viewModelScope's main
 * dispatcher. An HTTP 401 signs the session out and skips every callback.
 */
class CaptureViewModel(app: Application) : AndroidViewModel(app) {
    fun deleteTask(id: String, onError: () -> Unit) {
        // Optimistic removal; the task is restored if the remote delete fails.
        val snapshot = TasksRepository.find(id) ?: return
        // The task disappears from the repository before the request starts. An unknown id returns
        // before any remote call is made.
        TasksRepository.removeId(id)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { deleteTaskRemote(id) }
            } catch (e: ApiException) {
                // On a 401 the task is neither restored nor reported, so it stays removed locally
                // after sign-out.
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "deleteTask")
                // upsert puts back the snapshot taken before removal, including fields as they
                // were then.
                TasksRepository.upsert(snapshot)
                onError()
            } catch (e: Exception) {
                reportApi(e, "deleteTask")
                TasksRepository.upsert(snapshot)
                onError()
            }
        }
    }

    // Create a share for the note and hand it to onDone; failures are reported and routed to onError.
    fun createShare(id: String, onDone: (NoteShare) -> Unit, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val share = withContext(Dispatchers.IO) { shareNote(id) }
                // The refresh runs after the share exists but before onDone. If it throws, the
                // catch blocks run and onError fires instead.
                fetchNoteDetail(id)
                onDone(share)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "createShare", id)
                onError()
            } catch (e: Exception) { reportApi(e, "createShare", id); onError() }
        }
    }

    // Revoke the note's share.
    fun revokeShare(id: String, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    revokeShareRemote(id)
                }
                fetchNoteDetail(id)
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "revokeShare", id); onError()
            } catch (e: Exception) { reportApi(e, "revokeShare", id); onError() }
        }
    }

    // Publish the note under the given publisher name; the detail is refreshed on success.
    fun publishNote(id: String, publisherName: String?, onDone: (Published) -> Unit, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val published = withContext(Dispatchers.IO) {
                    publishNoteRemote(id, publisherName)
                }
                fetchNoteDetail(id)
                onDone(published)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "publishNote", id); onError()
            } catch (e: Exception) { reportApi(e, "publishNote", id); onError() }
        }
    }

    // Rename a note's public slug. Not optimistic: onDone receives the URL returned by the server.
    // API errors pass the server's display message to onError; other failures pass null.
    fun renameNoteSlug(id: String, base: String, onDone: (String) -> Unit, onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val slug = withContext(Dispatchers.IO) {
                    renameNoteSlugRemote(id, base)
                }
                fetchNoteDetail(id)
                // Only the URL from the server's response is handed on, not the slug base that was
                // sent.
                onDone(slug.url)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "renameNoteSlug", id)
                onError(e.displayMessage)
            } catch (e: Exception) { reportApi(e, "renameNoteSlug", id); onError(null) }
        }
    }
}
