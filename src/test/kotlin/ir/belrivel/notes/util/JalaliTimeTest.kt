package ir.belrivel.notes.util

import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class JalaliTimeTest {
  private val saved = TimeZone.getDefault()

  @Before fun tehran() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"))

  @After fun restore() = TimeZone.setDefault(saved)

  private fun utc(iso: String) = parseRfc3339(iso)

  @Test
  fun jalaliDatesAndLabels() {
    // Nowruz 1403 fell on 20 March 2024; 1403 is a leap year, so its Esfand has a 30th day.
    assertEquals("۲۹ اسفند", jalaliDayMonth(utc("2024-03-19T08:00:00Z")))
    assertEquals("۱ فروردین", jalaliDayMonth(utc("2024-03-20T08:00:00Z")))
    assertEquals("۳۰ اسفند", jalaliDayMonth(utc("2025-03-20T08:00:00Z")))
    assertEquals("۱۰ دی", jalaliDayMonth(utc("2024-12-30T08:00:00Z")))
    // A past year is named; today and yesterday are words; no timestamp is empty.
    assertEquals("۱ فروردین ۱۴۰۳", jalaliLabel(utc("2024-03-20T08:00:00Z")))
    val now = System.currentTimeMillis()
    assertEquals("امروز", jalaliLabel(now))
    assertEquals("دیروز", jalaliLabel(now - 86_400_000L))
    assertEquals("", jalaliLabel(0L))
    assertEquals("۱۴:۰۸", clockLabel(utc("2024-03-20T10:38:00Z")))
  }

  @Test
  fun tehranCalendarDaysAndRfc3339() {
    // 21:00 UTC is already the next day in Tehran (UTC+3:30).
    assertEquals("2024-03-20", tehranDate(utc("2024-03-19T21:00:00Z")))
    assertEquals("2024-03-19", tehranDate(utc("2024-03-19T20:00:00Z")))
    // The week starts on Saturday, also across a month boundary; a Saturday is its own start.
    assertEquals("2024-03-16", tehranWeekStart(utc("2024-03-20T08:00:00Z")))
    assertEquals("2024-02-24", tehranWeekStart(utc("2024-03-01T08:00:00Z")))
    assertEquals("2024-03-16", tehranWeekStart(utc("2024-03-16T08:00:00Z")))
    assertEquals(utc("2024-03-19T20:30:00Z"), parseRfc3339("2024-03-20T00:00:00+03:30"))
    // Fractional seconds with an offset: the offset still counts, the fraction adds its milliseconds.
    assertEquals(utc("2024-03-19T20:30:00Z") + 250, parseRfc3339("2024-03-20T00:00:00.25+03:30"))
    assertEquals(1710892800000L, parseRfc3339("2024-03-20T00:00:00"))
    assertEquals(0L, parseRfc3339("yesterday"))
    assertEquals(0L, parseRfc3339(null))
  }
}
