/*
 * Starts server-side regeneration of one note and then waits for its new body. It notes the body
 * cached in NotesRepository, requests regeneration, and reports the outcome through onDone or
 * onError. After that it refetches the note and caches each copy until the body changes.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.BodyEdits
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class RegenerateNotePoll(private val viewModel: CaptureViewModel, private val id: String, private val onDone: () -> Unit, private val onError: () -> Unit) {
    suspend operator fun invoke() {
        // A note missing from the cache counts as an empty body, so any nonempty fetched body ends
        // the polling.
        val previous = NotesRepository.notes.value.firstOrNull { it.id == id }?.bodyMd ?: ""
        try {
            // Start the regeneration on the IO dispatcher; a 401 signs the user out.
            withContext(Dispatchers.IO) { viewModel.api.regenerateNote(id) }
            // onDone runs as soon as the request succeeds, before the new body exists.
            onDone()
        } catch (e: ApiException) {
            // Returning here skips onError, so a 401 only signs out.
            if (e.httpStatus == 401) { Session.signOut(); return }
            viewModel.reportApi(e, "regenerateNote", id)
            onError()
            return
        } catch (e: Exception) {
            viewModel.reportApi(e, "regenerateNote", id)
            onError()
            return
        }
        // Poll until the note body differs from the one seen before the request.
        try {
            // There are at most 30 tries, three seconds apart (about 90 seconds); if the body
            // never changes, the loop ends without a callback.
            for (attempt in 0 until 30) {
                delay(3000)
                val fresh = withContext(Dispatchers.IO) { viewModel.api.getNote(id) }
                NotesRepository.upsert(fresh)
                if (fresh.bodyMd != previous) {
                    BodyEdits.clear(id)
                    return
                }
            }
        } catch (e: Exception) {
            // onDone has already run, so a polling failure is only reported.
            viewModel.reportApi(e, "regenerateNotePoll", id)
        }
    }
}
