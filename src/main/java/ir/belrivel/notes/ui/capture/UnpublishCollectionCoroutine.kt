/*
 * Sends one collection's unpublish request through the view model's API client.
 */
package ir.belrivel.notes.ui.capture

/** Unpublishes a collection. Mirrors CaptureViewModel.unpublishCollection. */
internal class UnpublishCollectionCoroutine(
    private val model: CaptureViewModel,
    private val id: String,
) {
    /**
     * Return type is inferred from the API call.
     */
    suspend fun run() = model.api.unpublishCollection(id)
}
