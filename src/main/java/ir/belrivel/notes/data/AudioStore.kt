package ir.belrivel.notes.data

import android.content.Context
import java.io.File

object AudioStore {
    private fun dir(context: Context): File =
        File(context.filesDir, "audio").apply { mkdirs() }

    /** Copy an audio file into the app's audio dir under `[transcriptionId].[ext]`. */
    fun save(context: Context, transcriptionId: String, src: File): File? = runCatching {
        // A source without an extension is saved as `.m4a`.
        val ext = src.extension.ifBlank { "m4a" }
        val dest = File(dir(context), "$transcriptionId.$ext")
        // Saving the same id again replaces the earlier copy. Any IO error makes save return null
        // instead of throwing.
        src.copyTo(dest, overwrite = true)
        dest
    }.getOrNull()

    fun file(context: Context, transcriptionId: String?): File? {
        if (transcriptionId.isNullOrBlank()) return null
        return dir(context).listFiles()?.firstOrNull {
            // Any extension matches the id. Empty files are skipped, so they never count as saved
            // audio.
            it.nameWithoutExtension == transcriptionId && it.length() > 0
        }
    }

    fun has(context: Context, transcriptionId: String?): Boolean =
        file(context, transcriptionId) != null

    /** Remove the saved audio file for the given transcription, if there is one. */
    fun delete(context: Context, transcriptionId: String?) {
        file(context, transcriptionId)?.delete()
    }
}
