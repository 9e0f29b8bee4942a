/*
 * Removes the note noteId from the collection collectionId through the view model's API client and
 * returns nothing.
 */
package ir.belrivel.notes.ui.capture

internal class RemoveNoteFromCollectionCall(private val viewModel: CaptureViewModel, private val collectionId: String, private val noteId: String) {
    suspend operator fun invoke() {
        viewModel.api.removeNoteFromCollection(collectionId, noteId)
    }
}
