package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.analytics.BalanceWarningProps
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.upload.UploadQueueItem
import ir.belrivel.notes.util.fa
import ir.belrivel.notes.util.formatMinutes
import kotlin.math.ceil

// نیاز = ceil(مدت فایل / ۶۰ ث) دقیقه، دست‌کم ۱ دقیقه.
fun needMinutes(durationSec: Double): Int =
    Math.max(1, ceil(durationSec / 60.0).toInt())

/**
 * Null when the duration is unknown, NaN or infinite, when entitlements are missing, or when
 * minutes suffice. For example, 61 s needs 2 minutes, and with 1 remaining this gives Shortfall(2,
 * 1).
 */
fun shortfall(durationSec: Double?, entitlements: ApiClient.Entitlements?): Shortfall? {
    if (durationSec == null || !durationSec.isFinite() || entitlements == null) {
        return null
    }
    val need = needMinutes(durationSec)
    val remaining = entitlements.remaining
    return if (need > remaining) Shortfall(need, remaining) else null
}

// دقیقه‌های بستهٔ رایگان (grant)؛ ۰ اگر چنین بسته‌ای نباشد.
fun grantMinutes(entitlements: ApiClient.Entitlements?): Int {
    val packages = entitlements?.packages ?: return 0
    // Only the first grant package counts.
    return packages.firstOrNull { it.kind == "grant" }?.minutes ?: 0
}

// true اگر تنها بسته grant باشد و کل اعتبار باقیمانده از همان بیاید.
fun onGrantOnly(entitlements: ApiClient.Entitlements?): Boolean {
    // Requires exactly one package, the grant, with none of it used: remaining must equal its full
    // minutes.
    if (entitlements?.packages == null || entitlements.packages.size != 1) return false
    return entitlements.packages[0].kind == "grant" &&
        entitlements.remaining == grantMinutes(entitlements)
}

// متن‌های مخصوص useCase=class.
const val CLASS_HEADLINE = "جزوه و خلاصه‌ی این کلاس رو می‌خواید؟"
const val CLASS_SHEET_HELD = "فایل ذخیره شده؛ بعد از خرید پلن، دوباره بفرستیدش تا جزوه و خلاصه‌ش ساخته بشه."
const val CLASS_LONGER = "این کلاس از اعتبار باقیمانده شما طولانی‌تره."
const val BUY_LABEL = "خرید پلن"
const val BUY_WHOLE_LABEL = "خرید پلن برای کل فایل"

/**
 * A null me or any other useCase falls back to default.
 */
fun copyVariant(me: ApiClient.Me?): String =
    if (me?.useCase == "class") "class" else "default"

// props مشترک رویدادهای هشدار اعتبار؛ [surface] جایی است که هشدار نشان داده شده.
fun warningProps(
    surface: String,
    s: Shortfall,
    entitlements: ApiClient.Entitlements,
    copyVariant: String = "default",
) = BalanceWarningProps(
    surface = surface,
    fileMin = s.need,
    remaining = s.remaining,
    shortfall = s.shortfall,
    grantMinutes = grantMinutes(entitlements),
    onGrantOnly = onGrantOnly(entitlements),
    copyVariant = copyVariant,
)

// کمبود دقیقه برای آیتم صف: اول از need/remaining ذخیره‌شده در آیتم، وگرنه از
// مدت فایل و [remaining] فعلی؛ null اگر کمبودی نباشد یا داده کافی نباشد.
fun refusedShortfall(item: UploadQueueItem, remaining: Int?): Int? {
    val need = item.lastNeedMinutes
    val seenRemaining = item.lastRemainingMinutes
    val (n, r) = when {
        // Stored values win over the remaining passed in.
        need != null && seenRemaining != null -> need to seenRemaining
        // A non-positive duration with nothing stored gives null.
        item.durationSec > 0 && remaining != null ->
            // آیتم need/remaining ذخیره‌شده ندارد؛ از مدت فایل حساب می‌کنیم
            needMinutes(item.durationSec.toDouble()) to remaining
        else -> return null
    }
    // For example, need 5 and remaining 3 give 2; zero or a surplus gives null.
    return (n - r).takeIf { it > 0 }
}

// ثانیه را به نزدیک‌ترین عدد صحیح گرد می‌کند؛ مقدار نامتناهی/NaN دست‌نخورده برمی‌گردد.
fun wholeSeconds(sec: Double): Double =
    if (sec.isFinite()) Math.round(sec).toDouble() else sec

/**
 * Zero or negative remaining shows the used-up text.
 */
fun balanceHeadline(remaining: Int): String =
    if (remaining > 0) "فقط ${formatMinutes(remaining)} اعتبار دارید" else "اعتبارتون تموم شده"

/**
 * partialMinutes takes priority; append matters only when it is null.
 */
fun balanceBody(partialMinutes: Int?, append: Boolean, isClass: Boolean): String =
    if (partialMinutes != null) {
        val piece = if (isClass) "جزوه‌ی" else "یادداشت"
        "الان $piece ${fa(partialMinutes)} دقیقه اولش رو بگیرید. " +
            "بقیه‌ی فایل همین‌جا می‌مونه و بعد از خرید پلن به همون یادداشت اضافه می‌شه."
    } else {
        val what = if (append) "کل فایل به همین یادداشت اضافه می‌شه"
            else if (isClass) "جزوه و خلاصه‌ی کل کلاس ساخته می‌شه"
            else "کل فایل تبدیل به یادداشت می‌شه"
        "با خرید پلن، $what. فایل تا اون موقع همین‌جا می‌مونه."
    }

fun partialActionLabel(n: Int, isClass: Boolean): String =
    "${if (isClass) "جزوه‌ی" else "یادداشت"} ${fa(n)} دقیقه اول"
