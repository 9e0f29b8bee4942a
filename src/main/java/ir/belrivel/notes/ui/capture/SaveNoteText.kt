package ir.belrivel.notes.ui.capture

import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Persist an edited note title and text. Both are trimmed; a blank title
 * is sent as null. A 401 signs the user out without calling [onError].
 */
fun CaptureViewModel.updateNoteText(
    id: String,
    newTitle: String?,
    newText: String,
    onDone: () -> Unit,
    onError: () -> Unit,
) {
    viewModelScope.launch {
        try {
            // A title of "  " is sent as null, and " Hi " as "Hi". Text is trimmed but may end up
            // empty.
            val updated = withContext(Dispatchers.IO) { api.updateNote(id, newTitle?.trim()?.takeIf { it.isNotEmpty() }, newText.trim()) }
            NotesRepository.upsert(updated)
            onDone()
        } catch (e: ApiException) {
            // A 401 signs out and returns before reportApi, so onError is never called.
            if (e.httpStatus == 401) { Session.signOut(); return@launch }
            reportApi(e, "updateNoteText", id)
            onError()
        } catch (e: Exception) {
            reportApi(e, "updateNoteText", id); onError()
        }
    }
}
