/*
 * Checks when StatusPill shows an indeterminate progress indicator: a Run pill spins, setting dot
 * replaces the spinner, and an Ok pill shows none. kind and dot are Compose state, so each
 * assignment recomposes the same pill before the next assertion.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusPillTest {
  @get:Rule val rule = createComposeRule()

  @Test
  fun aRunPillSpinsUnlessItShowsADot() {
    var kind by mutableStateOf(PillKind.Run)
    var dot by mutableStateOf(false)
    rule.setContent { StatusPill("در حال کار", kind, dot = dot) }
    // An indeterminate ProgressBarRangeInfo is how the spinner shows up in the semantics tree.
    val spinner = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)
    rule.onNodeWithText("در حال کار").assertExists()
    rule.onNode(spinner).assertExists()
    dot = true
    rule.onNode(spinner).assertDoesNotExist()
    dot = false
    // dot is reset first so the last check depends only on the kind change.
    kind = PillKind.Ok
    rule.onNode(spinner).assertDoesNotExist()
  }
}
