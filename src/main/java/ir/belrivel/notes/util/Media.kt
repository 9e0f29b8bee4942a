package ir.belrivel.notes.util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * 128 KiB read buffer; cancellation is checked once per chunk, so a cancel takes effect within one
 * read.
 */
private const val COPY_CHUNK_BYTES: Int = 128 * 1024

// Below this size the whole-video fallback uploads without asking; larger
// sizes ask first.
const val FALLBACK_PROMPT_BYTES = 50L shl 20

// Largest video the picker accepts.
const val PICKER_MAX_BYTES = 8L shl 30

// MIME types offered to the document picker for audio and video import.
val MEDIA_PICKER_MIME_TYPES: Array<String> = arrayOf(
    "audio/*",
    "video/*",
    "audio/mp4",
    "audio/x-m4a",
    "audio/m4a",
    "audio/mpeg",
    "audio/ogg",
    "application/ogg",
    "audio/wav",
    "audio/x-wav",
    "video/mp4",
    "video/quicktime",
    "video/x-matroska",
    "video/webm",
    "video/x-msvideo",
)

/**
 * Matched against the lowercased name, so entries must stay lowercase.
 */
private val VIDEO_EXTENSIONS = listOf(".mp4", ".mov", ".mkv", ".webm", ".avi", ".m4v", ".3gp")

// A picked item is treated as video if its provider reports a video/* MIME
// type, or — when the MIME type is missing or neither audio nor video — its
// display name (or last path segment) looks like a known video container.
fun isVideoUri(context: Context, uri: Uri): Boolean {
    val mime = context.contentResolver.getType(uri)?.lowercase()
    val name = (queryDisplayName(context, uri) ?: uri.lastPathSegment)?.lowercase()
    return classifyMediaUri(mime, name)
}

// Pure MIME/name classifier (no Android types). MIME is preferred; the name is
// the fallback.
fun classifyMediaUri(type: String?, name: String?): Boolean {
    if (type != null) {
        if (type.startsWith("video/")) return true
        if (type.startsWith("audio/")) return false
    }
    if (name != null) {
        return VIDEO_EXTENSIONS.any { name.endsWith(it) }
    }
    return false
}

// Copies the picked item into the cache directory, reporting progress and
// honouring cancellation; a partial copy is deleted on failure.
fun copyUriToCache(
    context: Context,
    uri: Uri,
    totalBytes: Long? = null,
    onProgress: (Float) -> Unit = {},
    isCancelled: () -> Boolean = { false },
): File {
    // File(...).name keeps only the last path segment, so the copy lands directly in cacheDir; an
    // empty result falls back to picked.m4a.
    val safeName = queryDisplayName(context, uri)
        ?.let { File(it).name }
        ?.takeIf { it.isNotEmpty() }
        ?: "picked.m4a"
    val dest = File(context.cacheDir, "picked_${System.currentTimeMillis()}_$safeName")
    // Thrown before the try, when no destination file has been opened yet.
    val stream = context.contentResolver.openInputStream(uri) ?: throw IOException("cannot open $uri")
    try {
        stream.use { input ->
            dest.outputStream().use { output ->
                val buffer = ByteArray(COPY_CHUNK_BYTES)
                var copied = 0L
                var lastReported = 0f
                while (true) {
                    // Checked between chunks; the throw unwinds into the
                    // delete below.
                    if (isCancelled()) throw CancellationException("import cancelled")
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    copied += read
                    // Report progress at most once per percent.
                    if (totalBytes != null && totalBytes > 0) {
                        // Clamped because the reported total can be smaller than the bytes
                        // actually read.
                        val fraction = (copied.toFloat() / totalBytes).coerceIn(0f, 1f)
                        // With a 100 MiB total and 128 KiB chunks, each chunk adds about 0.125%,
                        // so progress fires roughly every 8 chunks.
                        if (fraction - lastReported >= 0.01f) {
                            onProgress(fraction)
                            lastReported = fraction
                        }
                    }
                }
            }
        }
    } catch (error: Throwable) {
        // A failed or cancelled copy leaves a partial file; remove it.
        dest.delete()
        throw error
    }
    // Sent on every successful copy, covering an unknown total or a last step under 1%.
    onProgress(1f)
    return dest
}

fun queryDisplayName(context: Context, uri: Uri): String? {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0 && cursor.moveToFirst()) return cursor.getString(index)
        }
    return null
}

// Reads the provider-reported size; returns null when the provider does not
// report one.
fun queryContentSize(context: Context, uri: Uri): Long? {
    context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
        ?.use { cursor ->
            val index = cursor.getColumnIndex(OpenableColumns.SIZE)
            // Checked for null so that an unreported size returns null rather than a number.
            if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                return cursor.getLong(index)
            }
        }
    return null
}

fun formatElapsed(seconds: Int): String {
    val minutes = seconds / 60
    val secs = seconds % 60
    // Locale.US keeps ASCII digits for fa to convert. Minutes are not wrapped into hours, so 3700
    // seconds gives 61:40.
    return fa(String.format(Locale.US, "%02d:%02d", minutes, secs))
}
