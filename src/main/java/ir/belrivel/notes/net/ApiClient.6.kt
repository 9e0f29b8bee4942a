package ir.belrivel.notes.net

import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.Partial
import ir.belrivel.notes.data.Published

// Nested data holders for auth, collections, created items, entitlements and the gift inbox.
// GiftItem and PackageView are declared elsewhere in this class.
class ApiClient {

    data class Auth(
        val token: String,
        val accountId: String,
        val isNewUser: Boolean = false,
    )

    data class Collection(
        val id: String,
        val title: String,
        val intro: String? = null,
        val noteCount: Int = 0,
        val notes: List<Note> = emptyList(),
        val updatedAt: Long = 0L,
        val published: Published? = null,
    )

    data class Created(
        val id: String,
        val status: String,
        val noteId: String? = null,
        val partial: Partial? = null,
        val partialKnown: Boolean = false,
    )

    data class Entitlements(
        val planId: String, val subStatus: String,
        val monthlyIncluded: Int, val monthlyRemaining: Int, val topupRemaining: Int,
        val currentPeriodEnd: Long = 0L, val autoRenewing: Boolean = false,
        val packages: List<PackageView> = emptyList(),
        // When null, [remaining] falls back to the monthly plus top-up counts.
        val totalRemaining: Int? = null,
    ) {
        /**
         * A totalRemaining of 0 still wins over the fallback sum.
         */
        val remaining: Int
            get() = totalRemaining ?: (monthlyRemaining + topupRemaining)

        // Active only while the status is "active" and the period has not ended yet.
        val isSubscriptionActive: Boolean
            get() = subStatus == "active" && currentPeriodEnd > System.currentTimeMillis()

        // Days left in the active period, rounded up to whole days.
        val remainingDays: Int?
            get() {
                if (!isSubscriptionActive) return null
                // The clock is read again after the active check, so the period may have ended in
                // between; the ms <= 0 test covers that.
                val ms = currentPeriodEnd - System.currentTimeMillis()
                // Ceiling division over 86,400,000 ms per day: 1 ms left gives 1 day, exactly one
                // day gives 1, one day plus 1 ms gives 2.
                return if (ms <= 0) null else ((ms + 86_400_000L - 1) / 86_400_000L).toInt()
            }
    }

    data class GiftInbox(
        val celebrate: List<GiftItem>,
        val pending: List<GiftItem>,
    )
}
