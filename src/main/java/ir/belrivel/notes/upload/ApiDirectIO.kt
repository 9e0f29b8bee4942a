/*
 * Implements DirectIO by forwarding each call unchanged to one ApiClient, a fresh instance by
 * default; putPart hands the progress callback straight through.
 */
package ir.belrivel.notes.upload

import ir.belrivel.notes.net.ApiClient
import org.json.JSONException
import java.io.File

/** Real [DirectIO] over [ApiClient]. */
class ApiDirectIO(private val api: ApiClient = ApiClient()) : DirectIO {
    @Throws(JSONException::class)
    override fun start(body: StartBody) = api.startUpload(body)
    @Throws(JSONException::class)
    override fun resume(uploadId: String) = api.resumeUpload(uploadId)
    override fun cancel(uploadId: String) = api.cancelUpload(uploadId)
    override fun putPart(
        url: String, file: File, offset: Long, size: Long, onSent: (Long) -> Unit,
    ) = api.putPart(url, file, offset, size, onSent)
    /**
     * Blocks the calling thread for ms milliseconds; an interrupt ends the wait early with
     * InterruptedException.
     */
    @Throws(InterruptedException::class)
    override fun delay(ms: Long) = Thread.sleep(ms)
}
