package ir.belrivel.notes.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile

/** The [size] bytes of [file] from [offset]; [onSent] gets the bytes written so far. */
class FilePartBody(
    private val file: File,
    private val offset: Long,
    private val size: Long,
    private val onSent: (Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = null

    override fun contentLength(): Long = size

    override fun writeTo(sink: BufferedSink) {
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            val buf = ByteArray(64 * 1024)
            var sent = 0L
            while (sent < size) {
                val n = raf.read(buf, 0, minOf(buf.size.toLong(), size - sent).toInt())
                if (n < 0) throw EOFException("${file.name} ends before byte ${offset + size}")
                sink.write(buf, 0, n)
                sent += n
                onSent(sent)
            }
        }
    }
}
