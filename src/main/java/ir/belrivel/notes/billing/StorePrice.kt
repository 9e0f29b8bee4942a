package ir.belrivel.notes.billing

import ir.belrivel.notes.util.fa
import ir.belrivel.notes.util.toAsciiDigits

// Store prices arrive as a fa‑IR formatted string with a currency sign, e.g.
// `"۱۵۰،۰۰۰ ریال"`. These helpers turn that into toman.

/** toman (rial / 10) from a `"…۱۵۰،۰۰۰ ریال"` store price, or null if there is no number or no known currency. */
fun storePriceToToman(raw: String): Long? {
    // Separators and text are dropped and every digit is joined, so "۱۵۰،۰۰۰ ریال" gives 150000.
    // No digits, or too many for a Long, gives null.
    val digits = toAsciiDigits(raw).filter { it.isDigit() }.toLongOrNull() ?: return null
    if (digits <= 0) return null
    val toman = when {
        "ریال" in raw -> digits / 10  // price in rial
        "تومان" in raw -> digits  // price already toman
        else -> return null  // unknown currency — don't guess
    }
    // A rial amount under 10 divides down to 0 toman, so it returns null.
    return toman.takeIf { it > 0 }
}

/** "N هزار" label (or "M میلیون") from a store price string. */
fun storePriceToLabel(raw: String): String? =
    storePriceToToman(raw)?.let { tomanToLabel(it) }

/** "N هزار" / "M میلیون" from an exact toman amount. */
fun tomanToLabel(toman: Long): String =
    if (toman % 1000 != 0L) {
        // Below a thousand (or any off-thousand amount like ۹۹۰): show
        // the exact figure — rounding it to "هزار" would invent a price.
        groupFa(toman)
    } else {
        // "۳٫۹۵ میلیون" reads wrong — the millions form takes the remainder instead.
        val thousands = toman / 1000
        // For example, 3_950_000 is 3950 thousands and shows as "۳ میلیون و ۹۵۰ هزار".
        when {
            thousands < 1000 -> "${fa(thousands)} هزار"
            thousands % 1000 == 0L -> "${fa(thousands / 1000)} میلیون"
            else -> "${fa(thousands / 1000)} میلیون و ${fa(thousands % 1000)} هزار"
        }
    }

/** fa‑IR grouping of a toman figure, e.g. 150000 → "۱۵۰٬۰۰۰". */
private fun groupFa(n: Long): String {
    val s = n.toString()
    val out = StringBuilder()
    for (i in s.indices) {
        // Groups are counted from the right, so 150000 gets one separator, after 150.
        if (i > 0 && (s.length - i) % 3 == 0) out.append('\u066C')
        out.append(s[i])
    }
    return fa(out.toString())
}
