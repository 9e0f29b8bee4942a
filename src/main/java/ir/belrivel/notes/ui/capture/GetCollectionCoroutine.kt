/*
 * Fetches one collection by id through the view model's shared API client.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

/** Reloads a collection. Part of CaptureViewModel.unpublishCollection. */
internal class GetCollectionCoroutine(
    private val model: CaptureViewModel,
    private val id: String,
) {
    /**
     * Runs on the caller's dispatcher, with no context switch.
     */
    suspend fun run(): ApiClient.Collection = model.api.getCollection(id)
}
