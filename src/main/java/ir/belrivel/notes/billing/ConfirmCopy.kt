package ir.belrivel.notes.billing

/** Plain data — the title and message of a purchase confirmation. */
data class ConfirmCopy(val title: String, val message: String)
