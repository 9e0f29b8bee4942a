package ir.belrivel.notes.util

import java.util.Calendar
import java.util.Locale

// Display-only Jalali (Solar Hijri / Persian) dates. Timestamps come in as
// Unix epoch millis; converting is a pure display concern. Relative words
// (today, yesterday) don't need the calendar math at all.
//
// All formatting goes through java.util.Calendar(Locale.US) and
// String.format(Locale.US, ...) so digits come out as plain Latin digits;
// fa(...) then converts them to Persian digits exactly once - the single
// place responsible for digit rendering.

private val JALALI_MONTHS = arrayOf(
  "فروردین", "اردیبهشت", "خرداد",
  "تیر", "مرداد", "شهریور",
  "مهر", "آبان", "آذر",
  "دی", "بهمن", "اسفند",
)

/**
 * Locale.US keeps digits Latin. The time zone is still the device default.
 */
private fun deviceCalendar(): Calendar = Calendar.getInstance(Locale.US)

/** Gregorian -> Jalali (pure arithmetic). */
private fun gregorianToJalali(gy: Int, gm: Int, gd: Int): Triple<Int, Int, Int> {
  val gdm = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
  val leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0
  var days = 365 * (gy - 1600) + (gy - 1597) / 4 - (gy - 1501) / 100 +
    (gy - 1201) / 400 + gdm[gm - 1]
  if (gm > 2 && leap) days++
  days += gd - 1 - 79
  val jy0 = 979
  // Each 12053-day block adds 33 years and each 1461-day block (4*365+1) adds 4 years.
  var jy = jy0 + 33 * (days / 12053)
  days %= 12053
  jy += 4 * (days / 1461)
  days %= 1461
  // The first year of a 4-year block has 366 days and the rest 365.
  if (days >= 366) {
    jy += (days - 1) / 365
    days = (days - 1) % 365
  }
  val jdm = intArrayOf(31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29)
  var idx = 0
  // Six 31-day months, then 30-day ones. idx stops at 11, so leftover days stay in the last month.
  while (idx < 11 && days >= jdm[idx]) {
    days -= jdm[idx]
    idx++
  }
  return Triple(jy, idx + 1, days + 1)
}

private fun dayOrdinal(cal: Calendar): Long {
  val c = cal.clone() as Calendar
  c.set(Calendar.HOUR_OF_DAY, 0)
  c.set(Calendar.MINUTE, 0)
  c.set(Calendar.SECOND, 0)
  c.set(Calendar.MILLISECOND, 0)
  // Both sides are set to local midnight first, so time of day doesn't change the difference.
  return c.timeInMillis / 86_400_000L
}

/** "امروز" / "دیروز" / short Jalali date; the year is added only when it
 *  differs from the current one. */
fun jalaliLabel(epoch: Long): String {
  // Zero or negative epoch is treated as "no timestamp" and renders as empty text.
  if (epoch <= 0L) return ""
  val date = deviceCalendar().apply { timeInMillis = epoch }
  val today = deviceCalendar()
  // Future dates give a negative diff and fall through to the date text.
  val diff = dayOrdinal(today) - dayOrdinal(date)
  if (diff == 0L) return "امروز"
  if (diff == 1L) return "دیروز"
  val (jy, jm, jd) = gregorianToJalali(
    date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
  )
  val (jyToday) = gregorianToJalali(
    today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH),
  )
  val dateText = "${fa(jd)} ${JALALI_MONTHS[jm - 1]}"
  return if (jy == jyToday) dateText else "$dateText ${fa(jy)}"
}

/** Short Jalali date without the امروز/دیروز sugar. */
fun jalaliDayMonth(epoch: Long): String {
  if (epoch <= 0L) return ""
  val date = deviceCalendar().apply { timeInMillis = epoch }
  val (_, jm, jd) = gregorianToJalali(
    date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH),
  )
  return "${fa(jd)} ${JALALI_MONTHS[jm - 1]}"
}

/** "۱۴:۰۸" clock label in the device's time zone. */
fun clockLabel(epoch: Long): String {
  if (epoch <= 0L) return ""
  val cal = deviceCalendar().apply { timeInMillis = epoch }
  // Formatted with Latin digits first so fa converts once: 14:08 becomes ۱۴:۰۸.
  return fa("%02d:%02d".format(
    java.util.Locale.US, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
  ))
}
