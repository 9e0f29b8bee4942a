package ir.belrivel.notes.ui.messages

import ir.belrivel.notes.net.ApiClient
import java.net.URI

/** متن نمایشی هر برچسب پیام. */
val LABEL_COPY: Map<String, String> = mapOf(
    "new" to "تازه اضافه شد",
    "ask" to "درخواست ما",
    "news" to "خبر",
    "poll" to "نظرسنجی",
)

/** وضعیت نظرسنجی — پیام‌های دیگر چیپ وضعیت نمی‌گیرند. */
fun messageStateChip(m: ApiClient.MessageItem): StateChip? = when {
    // Only surveys get a chip; every other kind returns null, even when answered.
    m.kind != "survey" -> null
    // Checked before status, so an answered survey keeps this chip after it closes.
    m.answered -> StateChip("پاسخ دادی", ChipTone.Ok)
    m.status == "closed" -> StateChip("بسته شد", ChipTone.Muted)
    else -> StateChip("پاسخ نداده\u200cای", ChipTone.Muted)
}

/** آیا جواب/انتخاب این سؤال ثبت شده؟ */
fun hasContent(q: ApiClient.MessageQuestion, d: Draft?): Boolean = when (d) {
    null -> false
    else -> if (q.kind == "single" || q.kind == "multi") d.keys.isNotEmpty() else d.text.isNotBlank()
}

/**
 * فعال بودن «بعدی/ثبت» روی یک سؤال. اختیاری همیشه فعال است.
 * `single` دقیقاً یک گزینه، `multi` دست‌کم یک گزینه و متن، متنی ناخالی می‌خواهد.
 */
fun canAdvance(q: ApiClient.MessageQuestion, d: Draft?): Boolean =
    q.optional || (d != null && when (q.kind) {
        "single" -> d.keys.size == 1
        "multi" -> d.keys.isNotEmpty()
        else -> d.text.isNotBlank()
    })

/**
 * ارسال فقط سؤال‌هایی را دربر می‌گیرد که چیزی در‌شان ثبت شده.
 */
fun toSubmission(qs: List<ApiClient.MessageQuestion>, drafts: Map<String, Draft>): List<ApiClient.MessageAnswer> =
    qs.filter { hasContent(it, drafts[it.id]) }.map { q ->
        val d = drafts.getValue(q.id)
        // hasContent already dropped questions with no draft, so getValue cannot throw; this kind
        // split must match hasContent.
        if (q.kind == "single" || q.kind == "multi") {
            ApiClient.MessageAnswer(q.id, d.keys, null)
        } else {
            ApiClient.MessageAnswer(q.id, emptyList(), d.text.trim())
        }
    }

/**
 * نشانی‌های دامنه‌های خود برنامه به مسیر داخلی تبدیل می‌شوند؛
 * هر نشانی دیگر (یا نشانی نامعتبر) بیرونی می‌ماند.
 */
fun ctaTarget(url: String): CtaTarget {
    // A string URI cannot parse stays external instead of throwing.
    val uri = runCatching { URI(url) }.getOrNull() ?: return CtaTarget.External(url)
    // Host is null for relative or opaque URIs like "mailto:", so those stay external.
    val host = uri.host
    return if (host != null && (host == "app.sample.example" || host == "mini.sample.example")) {
        // Only the path is kept; query and fragment are dropped, and an empty path becomes "/".
        CtaTarget.Internal(uri.rawPath.orEmpty().ifBlank { "/" })
    } else {
        CtaTarget.External(url)
    }
}

/**
 * گیت نمایش پیشنهاد: فقط روی حالت کتابخانه/حساب، وقتی ورق هدیه و ضبط
 * مشغول نیستند و در این فرایند هنوز نشان داده نشده است.
 */
fun canShowPromotion(
    onLibraryOrAccount: Boolean,
    giftSheetBusy: Boolean,
    captureBusy: Boolean,
    shownThisProcess: Boolean,
): Boolean =
    onLibraryOrAccount && !giftSheetBusy && !captureBusy && !shownThisProcess
