/*
 * Loads the collection with this id through the view model's API client and returns it as an
 * ApiClient.Collection.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

internal class RemoveNoteCollectionFetch(private val viewModel: CaptureViewModel, private val collectionId: String) {
    suspend operator fun invoke(): ApiClient.Collection {
        return viewModel.api.getCollection(collectionId)
    }
}
