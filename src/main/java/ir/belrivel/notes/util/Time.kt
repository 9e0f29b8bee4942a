package ir.belrivel.notes.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// ---- Iran-local calendar time (no java.time) --------------------------------

private val TEHRAN = TimeZone.getTimeZone("Asia/Tehran")

/**
 * A new formatter per call, because SimpleDateFormat is not thread-safe.
 */
private fun ymd(): SimpleDateFormat =
    SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TEHRAN }

/** Calendar date (YYYY-MM-DD) in Iran local time for [epochMillis]. */
fun tehranDate(epochMillis: Long): String = ymd().format(Date(epochMillis))

/** Saturday (YYYY-MM-DD) of the Iran-local week, which starts on Saturday. */
fun tehranWeekStart(epochMillis: Long): String {
    val c = Calendar.getInstance(TEHRAN, Locale.US).apply { timeInMillis = epochMillis }
    // DAY_OF_WEEK: SUNDAY=1 … SATURDAY=7 → days since Saturday is (dow % 7)
    val sinceSaturday = c.get(Calendar.DAY_OF_WEEK) % 7
    // Calendar rolls back across month and year boundaries.
    c.add(Calendar.DAY_OF_MONTH, -sinceSaturday)
    return ymd().format(c.time)
}

/** Parse an RFC 3339 timestamp to epoch millis; a trailing "Z" is read as UTC.
 *  Returns 0 for null, blank or unparseable input. */
fun parseRfc3339(value: String?): Long {
    if (value.isNullOrBlank()) return 0L
    var s = value
    // Turns "…Z" into an explicit +00:00 offset for the XXX pattern.
    if (s.endsWith("Z") || s.endsWith("z")) s = s.dropLast(1) + "+00:00"
    // Fractional seconds are taken off here and added back as milliseconds.
    val frac = Regex("\\.(\\d+)").find(s)
    val fracMs = frac?.groupValues?.get(1)?.padEnd(3, '0')?.take(3)?.toLong() ?: 0L
    if (frac != null) s = s.removeRange(frac.range)
    // Input without an offset matches the second pattern and is read as UTC.
    val patterns = arrayOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss")
    for (p in patterns) {
        val ms = runCatching {
            SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(s)
                ?.time
        }.getOrNull()
        if (ms != null) return ms + fracMs
    }
    return 0L
}
