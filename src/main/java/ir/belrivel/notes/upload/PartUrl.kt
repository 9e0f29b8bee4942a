package ir.belrivel.notes.upload

/** One presigned part URL plus the exact byte length it must carry. */
data class PartUrl(val n: Int, val url: String, val size: Long)
