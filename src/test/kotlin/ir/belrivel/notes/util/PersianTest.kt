/*
 * Checks the Persian text helpers: digit conversion both ways, phone formatting, and minutes split
 * into hours and minutes.
 */
package ir.belrivel.notes.util

import org.junit.Assert.assertEquals
import org.junit.Test

class PersianTest {
  @Test
  fun digitsBothWays() {
    assertEquals("۱۴۰۳-۰۱-۰۱ a", fa("1403-01-01 a"))
    // Both Persian and Arabic-Indic digits become ASCII, and other characters stay as they are.
    assertEquals("0912-345 x9", toAsciiDigits("۰۹۱۲-٣٤٥ x9"))
  }

  @Test
  fun phoneFormatting() {
    // The grouped number is wrapped in Unicode LRI and PDI isolates, so it reads left to right
    // inside right-to-left text.
    val grouped = "\u2066۰۹۱۲ ۳۴۵ ۶۷۸۹\u2069"
    assertEquals(grouped, formatPhone("+98 912 345 6789"))
    // A ten-digit number without the leading zero is grouped the same way.
    assertEquals(grouped, formatPhone("9123456789"))
    assertEquals(grouped, formatPhone("۰۹۱۲۳۴۵۶۷۸۹"))
    // Anything else keeps its spaces and plus sign.
    assertEquals("+۱ ۵۵۵ ۰۱۰۰", formatPhone("+1 555 0100"))
  }

  @Test
  fun minutesSplitIntoHoursAndMinutes() {
    assertEquals("۳ ساعت و ۲۵ دقیقه", formatMinutes(205))
    assertEquals(listOf(MinutesPart("۲", "ساعت")), formatMinutesParts(120))
    // Negative minutes come out as zero.
    assertEquals("۰ دقیقه", formatMinutes(-5))
  }
}
