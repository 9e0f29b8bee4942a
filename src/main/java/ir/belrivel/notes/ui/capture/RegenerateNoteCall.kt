/*
 * Asks the view model's API client to regenerate the note with this id.
 */
package ir.belrivel.notes.ui.capture

internal class RegenerateNoteCall(private val viewModel: CaptureViewModel, private val id: String) {
    suspend operator fun invoke() {
        viewModel.api.regenerateNote(id)
    }
}
