/*
 * Adds one note to a collection through the model's api, as a one-item list.
 */
package ir.belrivel.notes.ui.capture

internal class AddNoteToCollectionUpdate(private val model: CaptureViewModel, private val collectionId: String, private val noteId: String) {
    operator fun invoke() = model.api.addNotesToCollection(collectionId, listOf(noteId))
}
