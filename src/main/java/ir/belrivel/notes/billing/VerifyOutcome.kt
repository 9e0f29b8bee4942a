package ir.belrivel.notes.billing

import ir.belrivel.notes.net.ApiClient

/**
 * How a purchase verification ended.
 */
sealed interface VerifyOutcome {
    /** Granted; carries the refreshed account. */
    data class Granted(val me: ApiClient.Me) : VerifyOutcome

    /** Not settled yet — safe to retry. */
    data object Retry : VerifyOutcome

    /** The purchase was already known to the backend. */
    data object AlreadyKnown : VerifyOutcome

    /** Signed out: the caller must surface the sign‑in gate, not the store. */
    data object Unauthorized : VerifyOutcome

    /** Rejected with the given status. */
    data class Rejected(val status: Int) : VerifyOutcome
}
