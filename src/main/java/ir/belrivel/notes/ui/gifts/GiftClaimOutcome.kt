package ir.belrivel.notes.ui.gifts

/** Stable, bounded classification of a gift claim failure. */
enum class GiftClaimOutcome { WRONG_RECIPIENT, ALREADY_CLAIMED, NOT_FOUND, RATE_LIMITED, ERROR }
