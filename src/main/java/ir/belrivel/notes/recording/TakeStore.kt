package ir.belrivel.notes.recording

import android.content.Context
import java.io.File

/**
 * The recorded takes on disk: app-private `takes/take-<start millis>.m4a`. A take stays here
 * until the upload queue holds its own copy, so takes left by a crash or kill can be found again.
 */
object TakeStore {
    // 64 kbps AAC, as AudioRecorder records it.
    private const val BYTES_PER_SECOND = 8_000L
    private val NAME = Regex("""^take-(\d+)\.m4a$""")

    private fun dir(context: Context): File = File(context.filesDir, "takes")

    /** A fresh file for a take starting now. */
    fun newFile(context: Context): File =
        File(dir(context).apply { mkdirs() }, "take-${System.currentTimeMillis()}.m4a")

    /** Whether [file] is a take of this store. */
    fun isTake(context: Context, file: File): Boolean =
        file.parentFile?.absolutePath == dir(context).absolutePath && NAME.matches(file.name)

    /** When the take started, from its name; the file's modified time otherwise. */
    fun startedAt(file: File): Long =
        NAME.matchEntire(file.name)?.groupValues?.get(1)?.toLongOrNull() ?: file.lastModified()

    /** Seconds of audio in [bytes] of a take. */
    fun estimateSeconds(bytes: Long): Int = (bytes / BYTES_PER_SECOND).toInt()

    /** Non-empty takes on disk whose paths are not in [owned], oldest first. */
    fun scan(context: Context, owned: Set<String>): List<File> =
        (dir(context).listFiles() ?: emptyArray())
            .filter { NAME.matches(it.name) && it.length() > 0 && it.absolutePath !in owned }
            .sortedBy { startedAt(it) }
}
