/*
 * Sends a corrected transcript to the server on the IO dispatcher, upserts the returned note
 * locally, then calls onDone; other failures are reported and call onError.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CaptureViewModel.correctNoteTranscript(
  id: String,
  text: String,
  useCleaned: Boolean,
  onDone: () -> Unit,
  onError: () -> Unit,
) {
  try {
    val n =
      withContext(Dispatchers.IO) {
        // useCleaned chooses whether the text replaces cleanedText or the plain text field.
        if (useCleaned) {
          api.updateNote(id, cleanedText = text)
        } else {
          api.updateNote(id, text = text)
        }
      }
    NotesRepository.upsert(n)
    onDone()
  } catch (e: ApiException) {
    // On a 401 the session is signed out, nothing is reported and neither callback runs.
    if (e.httpStatus == 401) {
      Session.signOut()
    } else {
      reportApi(e, "correctNoteTranscript", id)
      onError()
    }
  } catch (e: Exception) {
    reportApi(e, "correctNoteTranscript", id)
    onError()
  }
}
