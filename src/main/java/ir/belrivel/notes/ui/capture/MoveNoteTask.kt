package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.MoveResult
import ir.belrivel.notes.data.moveNote

/** Moves a note between collections through [moveNote]: adding it to
 *  the target collection and removing it from the source one. */
internal class MoveNoteTask(
    private val viewModel: CaptureViewModel,
    private val toId: String,
    private val noteId: String,
    private val fromId: String,
) {
    /**
     * The add is passed before the removal; moveNote decides what partial success returns.
     */
    suspend fun run(): MoveResult = moveNote(
        { viewModel.api.addNotesToCollection(toId, listOf(noteId)) },
        { viewModel.api.removeNoteFromCollection(fromId, noteId) },
    )
}
