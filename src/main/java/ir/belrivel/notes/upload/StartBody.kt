/*
 * Start-request fields; DirectUploader.startFresh fills them and drops non-positive duration
 * hints.
 */
package ir.belrivel.notes.upload

data class StartBody(
    val requestId: String,
    val size: Long,
    val ext: String,
    val purpose: String,
    val noteId: String?,
    val durationHintSec: Int?,
    val firstMinutes: Int? = null,
    val startSec: Int? = null,
)
