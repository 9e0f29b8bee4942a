/*
 * Drives single Compose screens under Robolectric with fixed inputs and callbacks that only record
 * into local counters or lists, then checks what the UI shows and which callbacks fired. Each test
 * renders through show, which wraps the content in AvajeTheme. It acts through the rule's finders
 * and reads the recorded values inside runOnIdle, so pending recompositions and click handlers
 * finish first. No network or view model is involved: the screens get plain values and lambdas.
 */
package ir.belrivel.notes.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import ir.belrivel.notes.data.Task
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.theme.AvajeTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
  /**
   * An Android compose rule over ComponentActivity gives a real activity, whose
   * onBackPressedDispatcher the back-press test calls.
   */
  @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

  private fun show(content: @androidx.compose.runtime.Composable () -> Unit) = compose.setContent { AvajeTheme(content = content) }

  @Test
  fun recordingAsksBeforeDiscardingOnBack() {
    var discarded = 0
    show { RecordingScreen(elapsedSec = 65, onDiscard = { discarded++ }) }
    compose.onNodeWithText("در حال ضبط").assertExists()
    // Back is dispatched on the UI thread. The screen should answer with a confirmation rather
    // than call onDiscard at once.
    compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    compose.onNodeWithText("خروج و حذف ضبط؟").assertExists()
    compose.mainClock.advanceTimeBy(1_100) // the confirm arms after DISCARD_ARM_MS
    // The main clock was advanced in test time rather than by sleeping, so the confirm is armed
    // when this click lands and the count ends at exactly one.
    compose.onNodeWithText("خروج و حذف ضبط").performClick()
    compose.runOnIdle { assertEquals(1, discarded) }
  }

  @Test
  fun noteEditorSavesTheEditedBodyAsMarkdown() {
    val saved = mutableListOf<String>()
    // The body holds a heading and one bullet, and only the bullet's text is replaced, so the
    // saved string shows the rest of the markup kept unchanged.
    show { NoteEditorScreen("# Title\n\n- one", isMarkdown = true, isSaving = false, onSave = { saved += it }, onClose = {}) }
    // An exact match on "one" means the bullet's text is its own editable node, not part of one
    // field holding the whole body.
    compose.onNodeWithText("one").performTextReplacement("uno")
    compose.onNodeWithText("ذخیره").performClick()
    compose.runOnIdle { assertEquals(listOf("# Title\n\n- uno"), saved) }
  }

  @Test
  fun transcriptEditorSavesTheEditedText() {
    val saved = mutableListOf<String>()
    show { TranscriptEditorScreen("salam donya", saving = false, onSave = { saved += it }, onClose = {}) }
    compose.onNodeWithText("salam donya").performTextReplacement("salam")
    compose.onNodeWithText("ذخیره").performClick()
    compose.runOnIdle { assertEquals(listOf("salam"), saved) }
  }

  @Test
  fun tasksTabFiltersAndToggles() {
    val toggled = mutableListOf<String>()
    // As in TasksFilteringTest's helper, the first argument is the id read back through it.id, the
    // fourth is the text shown and the fifth is the done flag. Here the first task is open and the
    // second is done.
    val tasks = listOf(
      Task("a", null, null, "Call Sara", false, emptyList(), "user", 0, 0),
      Task("b", null, null, "Buy bread", true, emptyList(), "user", 0, 0),
    )
    show { TasksLiveScreen(tasks, onToggle = { toggled += it.id }, onOpenNote = {}, onSwitchToNotes = {}, onRecord = {}, onAccount = {}) }
    // The default filter hides done tasks, so only the open task is listed at first.
    compose.onNodeWithText("Buy bread").assertDoesNotExist()
    // Only the open task's toggle is on screen at this point, so the single-node finder succeeds
    // and records id "a".
    compose.onNodeWithContentDescription("تغییر وضعیت").performClick()
    compose.onNodeWithContentDescription("فیلتر").performClick()
    // Picking this option from the filter menu shows the done task.
    compose.onNodeWithText("انجام‌شده").performClick()
    compose.onNodeWithText("Buy bread").assertExists()
    // The list passed in never changes, so toggled holds just the one click on the open task.
    compose.runOnIdle { assertEquals(listOf("a"), toggled) }
  }

  @Test
  fun collectionsIndexOpensACollection() {
    val opened = mutableListOf<String>()
    val c = ApiClient.Collection("c1", "Project X", noteCount = 3)
    show { CollectionsIndexScreen(listOf(c), onBack = {}, onOpen = { opened += it.id }, onCreate = {}) }
    // noteCount 3 is shown in Persian digits, so the label is matched in that form.
    compose.onNodeWithText("۳ یادداشت").assertExists()
    compose.onNodeWithText("Project X").performClick()
    compose.runOnIdle { assertEquals(listOf("c1"), opened) }
  }

  @Test
  fun headZoneCommitsAnEditedTitle() {
    val titles = mutableListOf<String>()
    show {
      // HeadZone takes many positional holders. Each one is made with remember so it survives
      // recomposition, and most are left empty, false or null. Only the title, the commit lambda
      // and the single-tag list feed the assertions.
      HeadZone(
        null, "Old title", remember { mutableStateOf(false) }, null, remember { mutableStateOf("") }, { titles += it },
        remember { FocusRequester() }, remember { mutableStateOf(false) }, "۲ خرداد", 2, emptyList(), LocalDensity.current,
        emptyList(), remember { mutableStateOf(0f) }, remember { mutableStateMapOf() }, rememberScrollState(), false, {},
        remember { mutableStateOf(0f) }, remember { mutableStateOf(null) }, remember { mutableStateOf(false) }, {}, false,
        listOf("work"), emptyList(), {}, remember { mutableStateOf(false) }, remember { mutableStateOf(null) }, remember { mutableStateOf(null) },
      )
    }
    // The tag is rendered with a leading #.
    compose.onNodeWithText("#work").assertExists()
    // substring matching still finds the title if its node holds more text around it.
    compose.onNodeWithText("Old title", substring = true).performClick()
    // After the click, the only editable node is found by its set-text action. The new value has
    // spaces on both sides.
    compose.onNode(hasSetTextAction()).performTextReplacement("  New title ")
    compose.onNode(hasSetTextAction()).performImeAction()
    // The IME action commits a trimmed value, so the callback gets "New title" exactly once.
    compose.runOnIdle { assertEquals(listOf("New title"), titles) }
  }
}
