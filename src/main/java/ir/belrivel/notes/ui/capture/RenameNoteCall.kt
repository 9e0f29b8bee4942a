/*
 * Passes the id and the trimmed title to updateNote, so "  Plan  " is sent as "Plan", and returns
 * the Note it yields.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

internal class RenameNoteCall(private val viewModel: CaptureViewModel, private val id: String, private val title: String) {
    suspend operator fun invoke(): Note {
        return viewModel.api.updateNote(id, title.trim())
    }
}
