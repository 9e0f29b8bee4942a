package ir.belrivel.notes.upload

/** Direct upload can't be used, for the given [reason]. */
class DirectUnavailable(val reason: String) : Exception("direct upload unavailable: $reason")
