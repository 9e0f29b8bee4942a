@file:JvmName("DirectUploadKt")

package ir.belrivel.notes.upload

/** The accepted extension whitelist (lowercased; anything else falls back
 *  to .m4a). */
private val DIRECT_EXTS = setOf(
    ".m4a", ".mp4", ".aac", ".webm", ".ogg", ".oga",
    ".opus", ".mp3", ".wav", ".flac", ".amr",
)

/**
 * "a.MP3" gives ".mp3"; no dot, "x." or "a.b" gives ".m4a".
 */
fun directExtOf(filename: String): String {
    val dot = filename.lastIndexOf('.')
    if (dot < 0) return ".m4a"
    val ext = filename.substring(dot).lowercase()
    return if (ext in DIRECT_EXTS) ext else ".m4a"
}
