package ir.belrivel.notes.util

import kotlin.math.max

private const val FA_DIGITS = "۰۱۲۳۴۵۶۷۸۹"
private const val AR_DIGITS = "٠١٢٣٤٥٦٧٨٩"

/** Convert ASCII digits to the Persian/Arabic-Indic variants used in the UI. */
fun fa(input: Any): String = input.toString().map { c ->
    if (c in '0'..'9') FA_DIGITS[c - '0'] else c
}.joinToString("")

/** Split a total of minutes into Persian-digit number + Persian unit. */
fun formatMinutesParts(totalMinutes: Int): List<MinutesPart> {
    // Negative totals are clamped, so -5 formats as zero minutes.
    val total = max(0, totalMinutes)
    val h = total / 60
    val m = total % 60
    // Under an hour gives a single part even at zero; 205 gives 3 hours and 25 minutes, 120 gives
    // hours only.
    if (h == 0) return listOf(MinutesPart(fa(m), "دقیقه"))
    val out = mutableListOf(MinutesPart(fa(h), "ساعت"))
    if (m > 0) out.add(MinutesPart(fa(m), "دقیقه"))
    return out
}

/** Format a total of minutes as a Persian one-line string, e.g. "۳ ساعت و ۲۵ دقیقه". */
fun formatMinutes(totalMinutes: Int): String =
    formatMinutesParts(totalMinutes).joinToString(" و ") { "${it.value} ${it.unit}" }

// ---- Phone-number formatting -------------------------------------------------
//
// Pure and dependency-free: uses neither android.telephony.PhoneNumberUtils nor
// String.format.

/** Convert *all* Eastern- *and* Arabic-Indic digits to ASCII 0–9. */
fun toAsciiDigits(input: String): String = buildString(input.length) {
    for (c in input) {
        // A digit's index in each table equals its value.
        val fa = FA_DIGITS.indexOf(c)
        val ar = AR_DIGITS.indexOf(c)
        append(
            when {
                fa >= 0 -> '0' + fa
                ar >= 0 -> '0' + ar
                else -> c
            },
        )
    }
}

/**
 * Format a phone number for display:
 *  - `98 912…` (12 digits) or `912…` (10 digits) → `0912…`
 *  - `0912 xxx xxxx` (11 digits) → `0912 xxx xxxx` (4+3+4 grouping)
 *  - anything else → returned as-is
 *
 * Accepts ASCII, Eastern (۰-۹), Arabic-Indic (٠-٩), `+`, spaces, etc. Result
 * is rendered using Persian digit glyphs via [fa].
 */
fun formatPhone(raw: String): String {
    // Eastern and Arabic-Indic digits are read as ASCII, so they group like ASCII input.
    val digits = toAsciiDigits(raw).filter { it.isDigit() }
    val national =
        when {
            // "+98 912 345 6789" filters to 989123456789 and becomes 09123456789.
            digits.length == 12 && digits.startsWith("98") -> "0" + digits.substring(2)
            digits.length == 10 -> "0$digits"
            else -> digits
        }
    // 09123456789 groups as "0912 345 6789".
    if (national.length == 11 && national.startsWith("0")) {
        val a = national.substring(0, 4)
        val b = national.substring(4, 7)
        val c = national.substring(7)
        // U+2066 LRI / U+2069 PDI — wrap the group so it's never reflowed by the
        // surrounding text's bidi context.
        return "\u2066" + fa("$a $b $c") + "\u2069"
    }
    // Unmatched input keeps its original spaces and plus sign.
    return fa(raw)
}
