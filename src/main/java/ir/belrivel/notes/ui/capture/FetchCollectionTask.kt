package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

/** Fetches a collection by its ID. */
internal class FetchCollectionTask(
    private val viewModel: CaptureViewModel,
    private val id: String,
) {
    /**
     * Any failure from getCollection reaches the caller; nothing is caught here.
     */
    suspend fun run(): ApiClient.Collection = viewModel.api.getCollection(id)
}
