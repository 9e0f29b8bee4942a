/*
 * Converts the three upload states to lowercase wire strings and back; from inverts wire.
 */
package ir.belrivel.notes.upload

// Unknown wire values are read as Queued.
enum class UploadStatus {
    Queued,
    Uploading,
    Failed
    ;

    val wire: String
        get() = when (this) {
            Queued -> "queued"; Uploading -> "uploading"; Failed -> "failed"
        }

    companion object {
        /**
         * Matching is case-sensitive, so "Failed" also becomes Queued.
         */
        fun from(s: String): UploadStatus = when (s) {
            "uploading" -> Uploading
            "failed" -> Failed
            else -> Queued
        }
    }
}
