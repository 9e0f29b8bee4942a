package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.data.TasksRepository
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.upload.UploadQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each action runs its network call on Dispatchers.IO and returns to viewModelScope to invoke the
 * callbacks.
 */
class CaptureViewModel(application: Application) : AndroidViewModel(application) {

    fun unpublishNote(
        id: String,
        onDone: () -> Unit = {},
        onError: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { unpublishRemote(id) }
            } catch (e: ApiException) {
                // A 401 signs the session out and returns before any callback, so neither onError
                // nor onDone runs.
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "unpublishNote", noteId = id)
                onError()
                return@launch
            } catch (e: Exception) {
                reportApi(e, "unpublishNote", noteId = id)
                onError()
                return@launch
            }
            // Refresh the detail after unpublishing.
            fetchNoteDetail(id)
            onDone()
        }
    }

    // ---------------------------------------------------------------------------
    // Tasks
    // ---------------------------------------------------------------------------

    fun createTask(text: String, onDone: () -> Unit = {}) {
        // Blank text skips the request but still completes through onDone.
        if (text.isBlank()) {
            onDone()
            return
        }
        viewModelScope.launch {
            try {
                val task = withContext(Dispatchers.IO) { createTaskRemote(text) }
                TasksRepository.upsert(task)
            } catch (e: ApiException) {
                when {
                    e.httpStatus == 401 -> Session.signOut()
                    else -> reportApi(e, "createTask")
                }
            } catch (e: Exception) {
                reportApi(e, "createTask")
            }
            // Unlike the other actions, onDone runs after every outcome here, including failures
            // and the 401 sign-out.
            onDone()
        }
    }

    // ---------------------------------------------------------------------------
    // Retry transcription (failed) / Delete
    // ---------------------------------------------------------------------------

    /**
     * Re-run transcription on the server for a failed note.
     *
     * On success: invokes [onSuccess] and refreshes the note detail.
     */
    fun retryTranscription(
        id: String,
        onError: (String) -> Unit = {},
        onSuccess: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { retryTranscriptionRemote(id) }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                // The message is chosen by the server's error code, and unknown codes fall back to
                // the same text used for non-API failures.
                val msg = when (e.code) {
                    "audio_gone" -> "\u0646\u0633\u062e\u0647\u200c\u06cc \u0635\u0648\u062a\u06cc \u0627\u06cc\u0646 \u06cc\u0627\u062f\u062f\u0627\u0634\u062a \u0631\u0648\u06cc \u0633\u0631\u0648\u0631 \u0646\u0645\u0627\u0646\u062f\u0647\u060c \u067e\u0633 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u067e\u0631\u062f\u0627\u0632\u0634\u0634 \u06a9\u0631\u062f."
                    "not_failed" -> "\u0627\u06cc\u0646 \u06cc\u0627\u062f\u062f\u0627\u0634\u062a \u0647\u0645\u06cc\u0646 \u062d\u0627\u0644\u0627 \u062f\u0631 \u062d\u0627\u0644 \u067e\u0631\u062f\u0627\u0632\u0634 \u0627\u0633\u062a."
                    else -> "\u0627\u0631\u0633\u0627\u0644 \u062f\u0648\u0628\u0627\u0631\u0647 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f. \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f."
                }
                reportApi(e, "retryTranscription", noteId = id)
                onError(msg)
                return@launch
            } catch (e: Exception) {
                reportApi(e, "retryTranscription", noteId = id)
                onError("\u0627\u0631\u0633\u0627\u0644 \u062f\u0648\u0628\u0627\u0631\u0647 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f. \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.")
                return@launch
            }
            // onSuccess fires before the detail refresh starts.
            onSuccess()
            fetchNoteDetail(id)
        }
    }

    fun deleteNote(id: String, onError: () -> Unit = {}, onDone: () -> Unit = {}) {
        // The deletion event is recorded before the request, so it is counted even when the delete
        // fails.
        PostHogAnalytics.noteDeleted()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { deleteRemote(id) }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "deleteNote", noteId = id)
                onError()
                return@launch
            } catch (e: Exception) {
                reportApi(e, "deleteNote", noteId = id)
                onError()
                return@launch
            }
            // The note is dropped locally only after the server accepted the delete.
            NotesRepository.removeId(id)
            // Queue cleanup runs on IO only when the note still has entries in UploadQueue.
            if (UploadQueue.tailsOf(id).isNotEmpty()) {
                withContext(Dispatchers.IO) { removeTails(id) }
            }
            onDone()
        }
    }
}
