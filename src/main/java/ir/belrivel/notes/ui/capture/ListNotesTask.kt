package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

/** Lists the notes from the server, using the default arguments. */
internal class ListNotesTask(
    private val viewModel: CaptureViewModel,
) {
    /**
     * Uses listNotes' defaults; any exception reaches the caller uncaught.
     */
    suspend fun run(): List<Note> = viewModel.api.listNotes()
}
