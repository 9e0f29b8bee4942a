package ir.belrivel.notes.upload

/** The coarse class of an upload failure, see [classifyUploadError]. */
enum class UploadErrorKind { Transient, Paywall, Permanent }
