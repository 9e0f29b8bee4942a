/*
 * Checks the form's switch from a free-text prompt to section blocks. The first tap asks for
 * confirmation. Confirming replaces the prompt with blocks seeded from the given presets in their
 * order, and the editor then shows those blocks and an add button. The form is controlled: value
 * is hoisted into Compose state, and the onChange lambda writes back into it.
 */
package ir.belrivel.notes.ui.components.templates

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.TemplateFormValue
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateFormTest {
  @get:Rule val rule = createComposeRule()

  @Test
  fun buildWithSectionsAsksThenSeedsTheDefaultBlocksIntoTheEditor() {
    val presets = listOf(
      BlockPreset("summary", "خلاصه", "paragraph", "خلاصه بنویس"),
      BlockPreset("key_points", "نکته‌ها", "list", "نکته‌ها را فهرست کن"),
    )
    // The prompt starts non-empty and blocks starts null, so the assertions below show the prompt
    // cleared and the blocks filled.
    var value by mutableStateOf(TemplateFormValue("جلسه", null, "", "دستور قدیمی", "standard", "fa", true))
    rule.setContent { TemplateForm(value, { value = it }, presets) }
    rule.onNodeWithText("ساختن با بخش‌ها").performClick()
    rule.onNodeWithText("ساختن با بخش‌ها؟").assertExists()
    // Once the dialog is open, two nodes carry the same label; the last one is the dialog's
    // confirm button.
    rule.onAllNodesWithText("ساختن با بخش‌ها").onLast().performClick()
    rule.waitForIdle()
    assertEquals(listOf("خلاصه", "نکته‌ها"), value.blocks!!.map { it.title })
    assertEquals("", value.prompt)
    rule.onNodeWithText("نکته‌ها").assertExists()
    rule.onNodeWithText("+ افزودن بخش").assertExists()
  }
}
