package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

/** Sends one note's edited body upstream. Mirrors CaptureViewModel.updateNoteBody. */
internal class UpdateNoteBodyCoroutine(
    private val model: CaptureViewModel,
    private val id: String,
    private val md: String,
) {
    /**
     * Only the body is sent; unlike the template switch, BodyEdits isn't cleared here.
     */
    suspend fun run(): Note = model.api.updateNote(id, bodyMd = md)
}
