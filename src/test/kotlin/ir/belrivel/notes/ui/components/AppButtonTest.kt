/*
 * Checks that AppButton's enabled flag gates its click callback. Because enabled is Compose state,
 * flipping it recomposes the same node without another setContent, so one node handle serves both
 * phases.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.belrivel.notes.ui.theme.AvajeTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppButtonTest {
  @get:Rule val compose = createComposeRule()

  @Test
  fun primaryButtonTakesTapsOnlyWhileEnabled() {
    // Held in mutableStateOf so the later assignment recomposes the button.
    var enabled by mutableStateOf(false)
    var clicks = 0
    compose.setContent {
      AvajeTheme { AppButton("ذخیره", kind = BtnKind.Primary, enabled = enabled, onClick = { clicks++ }) }
    }
    val button = compose.onNodeWithText("ذخیره")
    // The test API still performs the click on a disabled node; the point is that it must not
    // reach onClick.
    button.assertIsNotEnabled().performClick()
    // runOnIdle waits for pending recomposition and input handling before the counter is read.
    compose.runOnIdle { assertEquals(0, clicks) }
    enabled = true
    button.assertIsEnabled().performClick()
    compose.runOnIdle { assertEquals(1, clicks) }
  }
}
