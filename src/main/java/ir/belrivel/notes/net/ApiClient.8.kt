package ir.belrivel.notes.net

// Nested data holders for messages, packages, referrals and tag change counts.
object ApiClient {

    /**
     * giftSenderName defaults to null so callers may omit it; planId is the only other nullable
     * field.
     */
    data class PackageView(
        val kind: String,
        val planId: String?,
        val minutes: Int,
        val remaining: Int,
        val expiresAt: Long,
        val giftSenderName: String? = null,
    )

    data class Referral(
        val code: String,
        val shareUrl: String,
        val joined: Int,
        val purchased: Int,
        val referrals: List<ReferralItem>,
    )

    data class ReferralItem(
        val phoneMasked: String,
        val status: String,
        val rewardMinutes: Int,
    )

    data class TagChangeCount(val notes: Int, val tasks: Int)

    data class MessageOption(val key: String, val label: String)
    data class MessageQuestion(
        val id: String,
        val text: String,
        val kind: String,
        val optional: Boolean,
        val options: List<MessageOption>,
    )
    /**
     * ctaLabel and ctaUrl are nullable separately, so either may be present without the other;
     * seen, dismissed and answered are independent flags.
     */
    data class MessageItem(
        val id: String,
        val kind: String,
        val label: String,
        val title: String,
        val body: String,
        val ctaLabel: String?,
        val ctaUrl: String?,
        val questionCount: Int,
        val status: String,
        val createdAt: Long,
        val seen: Boolean,
        val dismissed: Boolean,
        val answered: Boolean,
    )

}
