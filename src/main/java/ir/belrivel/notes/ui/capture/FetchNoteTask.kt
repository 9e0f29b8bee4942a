package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

/** Fetches one note from its ID. */
internal class FetchNoteTask(
    private val viewModel: CaptureViewModel,
    private val id: String,
) {
    /**
     * Each run sends a new request; this task caches nothing.
     */
    suspend fun run(): Note = viewModel.api.getNote(id)
}
