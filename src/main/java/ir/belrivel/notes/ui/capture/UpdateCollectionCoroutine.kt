package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

/** Updates a collection's title and intro. Mirrors CaptureViewModel.updateCollection. */
internal class UpdateCollectionCoroutine(
    private val model: CaptureViewModel,
    private val id: String,
    private val title: String,
    private val intro: String?,
) {
    /**
     * A null intro is passed through as is; the returned collection isn't cached here.
     */
    suspend fun run(): ApiClient.Collection = model.api.updateCollection(id, title, intro)
}
