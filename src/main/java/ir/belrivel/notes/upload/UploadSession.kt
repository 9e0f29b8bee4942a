/*
 * Bundles an upload id with its part size, a done list and its parts.
 */
package ir.belrivel.notes.upload

data class UploadSession(
    val uploadId: String,
    val partSize: Long,
    val done: List<Int>,
    val parts: List<PartUrl>,
)
