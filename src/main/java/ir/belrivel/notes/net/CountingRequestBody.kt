package ir.belrivel.notes.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/** Passes [delegate] through, reporting (bytes written, content length) to [onProgress]. */
class CountingRequestBody(
    private val delegate: RequestBody,
    private val onProgress: (Long, Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = delegate.contentType()

    override fun contentLength(): Long = delegate.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                sent += byteCount
                onProgress(sent, total)
            }
        }.buffer()
        delegate.writeTo(counting)
        counting.flush()
    }

    companion object {
        /** [body] itself when nobody listens for progress. */
        fun counting(body: RequestBody, onProgress: ((Long, Long) -> Unit)?): RequestBody =
            if (onProgress == null) body else CountingRequestBody(body, onProgress)
    }
}
