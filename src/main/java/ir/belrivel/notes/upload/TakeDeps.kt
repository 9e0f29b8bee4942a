package ir.belrivel.notes.upload

import ir.belrivel.notes.net.ApiClient

/**
 * The side effects the submit and recovery plans cannot decide alone.
 */
interface TakeDeps {
    fun hasNetwork(): Boolean
    /**
     * Takes a transform of the current item rather than a whole new item.
     */
    fun patch(f: (UploadQueueItem) -> UploadQueueItem)
    fun legacy(): ApiClient.Created
    fun fallbackEvent(reason: String, overLegacyCap: Boolean, sizeMb: Int)
    fun sendDirect(uploadId: String?, ext: String, onSession: (String) -> Unit): DirectOutcome
    fun complete(uploadId: String): ApiClient.Created
    fun cancelUpload(uploadId: String)
    /**
     * Tells a missing cache apart from caps that are not loaded yet.
     */
    val capsLoaded: Boolean

    // Cached upload caps.
    val caps: UploadCapsValue
}
