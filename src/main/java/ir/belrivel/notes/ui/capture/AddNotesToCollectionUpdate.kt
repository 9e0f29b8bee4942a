/*
 * Adds every given note id to one collection in a single api call.
 */
package ir.belrivel.notes.ui.capture

internal class AddNotesToCollectionUpdate(private val model: CaptureViewModel, private val collectionId: String, private val noteIds: List<String>) {
    operator fun invoke() = model.api.addNotesToCollection(collectionId, noteIds)
}
