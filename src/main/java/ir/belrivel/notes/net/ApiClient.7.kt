package ir.belrivel.notes.net

class ApiClient {
    /**
     * Only phone, status and entitlements must be given; createdAt otherwise defaults to 0, and
     * isTestAccount stays null, which is kept apart from false.
     */
    data class Me(
        val phone: String,
        val status: String,
        val entitlements: Entitlements,
        val createdAt: Long = 0,
        val attribution: Attribution? = null,
        val earlyAccess: List<String> = emptyList(),
        val isTestAccount: Boolean? = null,
        val useCase: String? = null,
        val unfinishedCheckout: UnfinishedCheckout? = null,
    )

    data class MessageAnswer(
        val questionId: String,
        val optionKeys: List<String>,
        val text: String?,
    )

    /**
     * An inbox may have no promoted item, since promote is nullable.
     */
    data class MessageInbox(
        val unread: Int,
        val items: List<MessageItem>,
        val promote: MessageItem?,
    )

    data class MessageDetail(
        val item: MessageItem,
        val questions: List<MessageQuestion>,
        val answers: List<MessageAnswer>,
    )

    data class GiftItem(
        val id: String,
        val senderName: String,
        val recipientName: String,
        val message: String,
        val planId: String,
        val planName: String,
        val minutes: Int,
        val claimedAt: Long,
        val packageExpiresAt: Long,
    )

}
