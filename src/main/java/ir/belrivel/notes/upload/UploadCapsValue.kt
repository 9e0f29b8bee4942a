package ir.belrivel.notes.upload

/**
 * The upload caps the client needs, parsed from the server's `upload` object (see [UploadCaps]).
 * [partialMinMinutes] is null when the server does not send a positive value.
 */
data class UploadCapsValue(
    val direct: Boolean, val maxBytes: Long, val legacyMaxBytes: Long, val maxMinutes: Int,
    val partialMinMinutes: Int? = null,
)
