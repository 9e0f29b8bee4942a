package ir.belrivel.notes.ui.gifts

/** User-facing copy for failed claims. */
data class GiftClaimCopy(val title: String, val message: String, val retryable: Boolean)
