package ir.belrivel.notes.ui.capture

/** Unpublishes a note. Mirrors CaptureViewModel.unpublishNote. */
internal class UnpublishNoteCoroutine(
    private val model: CaptureViewModel,
    private val id: String,
) {
    /**
     * Errors propagate to the caller; the note cache isn't touched here.
     */
    suspend fun run() = model.api.unpublishNote(id)
}
