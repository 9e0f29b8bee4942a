/*
 * Checks the go: action tag helpers: routing a tag list to a callback, hiding go: tags from
 * display, and carrying go: tags into an edited tag list.
 */
package ir.belrivel.notes.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoTagsTest {
  @Test
  fun goTagsRouteHideAndSurviveAnEdit() {
    var hit = ""
    // routeAction returns a function that is invoked here. go:upload leads to the first callback,
    // which the assertion names record.
    routeAction(listOf("work", "go:upload"), { hit = "record" }, { hit = "account" })!!()
    assertEquals("record", hit)
    // The first go: tag decides.
    routeAction(listOf("go:account", "go:record"), { hit = "record" }, { hit = "account" })!!()
    assertEquals("account", hit)
    // An unknown go: target gives null, so there is nothing to run.
    assertNull(routeAction(listOf("go:nowhere"), {}, {}))
    assertEquals(listOf("work"), visibleTags(listOf("work", "go:account")))
    // Only the first go: tag from the old list is appended after the edited tags.
    assertEquals(listOf("a", "go:record"), mergeGoTags(listOf("a"), listOf("go:record", "go:account")))
    // A go: tag already in the edited list isn't added again and keeps its position.
    assertEquals(listOf("go:record", "a"), mergeGoTags(listOf("go:record", "a"), listOf("go:record")))
  }
}
