/*
 * Turns a gift-claim failure into a bounded outcome, then maps that outcome to a title, message
 * and retryable flag. Callers classify first and pass the result to the copy function.
 */
package ir.belrivel.notes.ui.gifts

import ir.belrivel.notes.net.ApiException

/**
 * Maps any gift-claim failure to a bounded [GiftClaimOutcome]. Only known stable server `code`s are
 * named; anything unrecognized is a generic [GiftClaimOutcome.ERROR].
 */
fun classifyGiftClaimError(e: Throwable): GiftClaimOutcome {
    if (e is ApiException) {
        // For example, code already_claimed yields ALREADY_CLAIMED, while any unlisted code falls
        // to ERROR.
        return when (e.code) {
            "wrong_recipient" -> GiftClaimOutcome.WRONG_RECIPIENT
            "already_claimed" -> GiftClaimOutcome.ALREADY_CLAIMED
            "not_found" -> GiftClaimOutcome.NOT_FOUND
            "rate_limited" -> GiftClaimOutcome.RATE_LIMITED
            else -> GiftClaimOutcome.ERROR
        }
    }
    // Any throwable that is not an ApiException also becomes ERROR.
    return GiftClaimOutcome.ERROR
}

fun giftClaimCopy(outcome: GiftClaimOutcome, senderName: String): GiftClaimCopy = when (outcome) {
    // These three outcomes share one non-retryable message naming the sender; the when is
    // exhaustive, so any new outcome must be mapped here.
    GiftClaimOutcome.WRONG_RECIPIENT, GiftClaimOutcome.ALREADY_CLAIMED, GiftClaimOutcome.NOT_FOUND ->
        GiftClaimCopy(
            title = "این هدیه دیگر در دسترس نیست",
            message = "هدیه قبل از فعال\u200cسازی تو استفاده یا تغییر داده شد. اگر فکر می\u200cکنی اشتباهی رخ داده، به $senderName خبر بده.",
            retryable = false,
        )
    GiftClaimOutcome.RATE_LIMITED -> GiftClaimCopy(
        title = "فعال\u200cسازی هدیه انجام نشد",
        message = "درخواست\u200cها زیاد شد. چند لحظه بعد دوباره امتحان کن.",
        retryable = true,
    )
    GiftClaimOutcome.ERROR -> GiftClaimCopy(
        title = "اتصال برقرار نشد",
        message = "اطلاعات هدیه دریافت نشد. اینترنتت را بررسی کن و دوباره امتحان کن.",
        retryable = true,
    )
}
