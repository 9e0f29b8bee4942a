package ir.belrivel.notes.upload

import org.json.JSONException
import java.io.File

/**
 * The seam between the direct-upload machine and its IO. putPart returns
 * the part's HTTP status.
 */
interface DirectIO {
    /**
     * start and resume may throw JSONException on a malformed reply.
     */
    @Throws(JSONException::class)
    fun start(body: StartBody): UploadSession
    @Throws(JSONException::class)
    fun resume(uploadId: String): UploadSession
    fun cancel(uploadId: String)
    fun putPart(
        url: String,
        file: File,
        offset: Long,
        size: Long,
        onSent: (Long) -> Unit,
    ): Int
    /**
     * Behind the seam so a fake can skip real sleeping.
     */
    @Throws(InterruptedException::class)
    fun delay(ms: Long)
}
