/*
 * Streams the file through a SHA-256 digest in 64 KiB chunks, so the whole file is never held in
 * memory, then hex-encodes the result.
 */
package ir.belrivel.notes.util

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** SHA-256 of a file as a lowercase hex string. */
object FileHash {
  fun sha256Hex(file: File): String {
    val md = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        md.update(buffer, 0, read)
      }
    }
    // Each of the 32 digest bytes becomes two zero-padded hex digits, giving a 64-character
    // string.
    return md.digest().joinToString("") { "%02x".format(it) }
  }
}
