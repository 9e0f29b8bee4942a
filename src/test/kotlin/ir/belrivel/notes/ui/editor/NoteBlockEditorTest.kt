/*
 * Exercises NoteBlockEditorState, which splits markdown into editable blocks and writes them back
 * through markdown(). The first test goes through the composed editor and toolbar. The second
 * calls the state directly, where focusedId picks the block that list, quote and bold toggles act
 * on. Each undo reverses one of the latest edits.
 */
package ir.belrivel.notes.ui.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import ir.belrivel.notes.ui.theme.AvajeTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteBlockEditorTest {
  @get:Rule val compose = createComposeRule()

  @OptIn(ExperimentalTestApi::class)
  @Test
  fun editorEditsABlockAndSavesItsMarkdown() {
    val state = NoteBlockEditorState("# Title\n\n1. one")
    // Modifier.weight needs the Column scope. The toolbar shares the same state, so its B button
    // formats the editor's focused block.
    compose.setContent { AvajeTheme { Column { NoteBlockEditor(state, Modifier.weight(1f)); NoteEditorToolbar(state) } } }
    compose.onNodeWithText("one").performClick().performTextReplacement("uno")
    // Selecting the whole word, 0 to 3, before pressing B makes bold wrap all of "uno" in markers.
    compose.onNodeWithText("uno").performTextInputSelection(TextRange(0, 3))
    compose.onNodeWithText("B").performClick()
    compose.runOnIdle { assertEquals("# Title\n\n1. **uno**", state.markdown()) }
  }

  @Test
  fun editorStateEditsABodyAndSavesMarkdown() {
    val state = NoteBlockEditorState("# Title\n\n1. one")
    val item = state.blocks[1]
    state.focusedId = item.id
    // Enter at the end of a list item continues the list.
    state.onValueChange(1, TextFieldValue("one\ntwo"))
    assertEquals("# Title\n\n1. one\n2. two", state.markdown())
    state.focusedId = state.blocks[2].id
    // Focus has moved to block 2, so the list toggle converts it; toggleChecked takes the block
    // index.
    state.toggleList(ListStyle.Checklist)
    state.toggleChecked(2)
    // The selection over 0 to 3 is set directly so toggleBold wraps the whole word.
    state.blocks[2].value = TextFieldValue("two", TextRange(0, 3))
    state.toggleBold()
    assertEquals("# Title\n\n1. one\n- [x] **two**", state.markdown())
    state.focusedId = item.id
    state.toggleQuote()
    assertEquals("# Title\n\n> one\n- [x] **two**", state.markdown())
    // Two undos reverse the quote and then the bold, leaving the checklist style and its checked
    // mark in place.
    state.undo()
    state.undo()
    assertEquals("# Title\n\n1. one\n- [x] two", state.markdown())
  }
}
