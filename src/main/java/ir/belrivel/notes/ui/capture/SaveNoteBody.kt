package ir.belrivel.notes.ui.capture

import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.data.BodyEdits
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Persist a note's markdown body, then mark the note as edited in [BodyEdits].
 * A 401 signs the user out without calling [onError].
 */
fun CaptureViewModel.updateNoteBody(
    id: String, bodyMd: String, onDone: () -> Unit, onError: () -> Unit,
) {
    viewModelScope.launch {
        try {
            // The request runs on the IO dispatcher; the repository update and callbacks resume on
            // the launching dispatcher.
            val updated = withContext(Dispatchers.IO) { api.updateNote(id, bodyMd = bodyMd) }
            NotesRepository.upsert(updated)
            // Marked only after a successful upsert, so a failed save never flags the note as
            // edited.
            BodyEdits.mark(id)
            onDone()
        } catch (e: ApiException) {
            // Returning here skips reportApi and onError for 401.
            if (e.httpStatus == 401) { Session.signOut(); return@launch }
            reportApi(e, "updateNoteBody", id)
            onError()
        } catch (e: Exception) {
            reportApi(e, "updateNoteBody", id)
            onError()
        }
    }
}
