/*
 * Checks the tag helpers: whitespace collapsing, renaming in place with duplicates merged, and the
 * usage label.
 */
package ir.belrivel.notes.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class TagNamesTest {
  @Test
  fun renameKeepsPlaceAndMergesDuplicates() {
    assertEquals("a b", normalizeTag("  a \t  b "))
    assertEquals(listOf("x", "new name", "c"), replaceTag(listOf("x", "a", "c"), "a", " new   name "))
    assertEquals(listOf("b", "c"), replaceTag(listOf("a", "b", "c"), "a", "b"))
    val tags = listOf("a", "b")
    // assertSame demands the very list passed in when the new name is blank, the old tag is
    // absent, or nothing changes.
    assertSame(tags, replaceTag(tags, "a", "   "))
    assertSame(tags, replaceTag(tags, "z", "y"))
    assertSame(tags, replaceTag(tags, "a", " a "))
  }

  @Test
  fun usageLabel() {
    assertEquals("۳ یادداشت", tagUsageLabel(3, 0))
    assertEquals("۲ یادداشت و ۱ کار", tagUsageLabel(2, 1))
    assertEquals("", tagUsageLabel(0, -1))
  }
}
