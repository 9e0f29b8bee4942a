package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.BodyEdits
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Switches a note's template, caches the result and clears the pending body
 * edit, then polls the note up to 30 times, 3 s apart, until its body differs
 * from the one it had before the switch. Mirrors CaptureViewModel.switchNoteTemplate.
 */
internal class SwitchNoteTemplateCoroutine(
    private val model: CaptureViewModel,
    private val id: String,
    private val templateId: String,
    private val onDone: () -> Unit,
    private val onError: () -> Unit,
) {
    suspend fun run() {
        // Taken before the patch so polling can spot the rewritten body; an uncached note gives an
        // empty baseline.
        val baseline = NotesRepository.notes.value.find { it.id == id }?.bodyMd ?: ""
        try {
            val fresh = withContext(Dispatchers.IO) { model.api.updateNote(id, templateId = templateId) }
            NotesRepository.upsert(fresh)
            BodyEdits.clear(id)
            // At most 30 polls, 3 s apart (about 90 s); onDone still runs if the body never
            // changes.
            for (attempt in 0 until 30) {
                delay(3_000)
                val latest = withContext(Dispatchers.IO) { model.api.getNote(id) }
                NotesRepository.upsert(latest)
                if (latest.bodyMd != baseline) break
            }
            onDone()
        } catch (e: ApiException) {
            // A 401 signs out and returns, calling neither onDone nor onError.
            if (e.httpStatus == 401) { Session.signOut(); return }
            model.reportApi(e, "switchNoteTemplate", id)
            onError()
        } catch (e: Exception) {
            model.reportApi(e, "switchNoteTemplate", id)
            onError()
        }
    }
}
