/*
 * Checks the screens between a recording and a finished note by composing each with fixed
 * arguments and recording which callbacks fire. The review screen sends its actions through its
 * links and confirm lambda, and the template step reports the selected template id. The
 * making-note screen opens the note once the shared stores hold it as ready, and a collection
 * opens the note that was clicked. The making-note test writes to CreatedNotes and NotesRepository
 * and removes its note again afterwards.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.upload.CreatedNote
import ir.belrivel.notes.upload.CreatedNotes
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FlowScreensTest {
  @get:Rule val compose = createComposeRule()

  /**
   * Builds a Ready-capable note with fixed fields, where only id, status and title vary between
   * callers.
   */
  private fun note(id: String, status: NoteStatus, title: String = "Budget meeting") = Note(
    id, title, "meeting", "", 60, status, sourceTranscriptionId = null, cleanedText = "", summary = "Plan the budget",
    actionItems = emptyList(), keyPoints = emptyList(), createdAt = 1, updatedAt = 1,
  )

  @Test
  fun uploadReviewConfirmsAndDeletesThroughItsLinks() {
    val calls = mutableListOf<String>()
    compose.setContent {
      AvajeTheme {
        // ReviewLinks.Record carries the rerecord and delete actions, and the other arguments
        // describe a non-appending review with minutes left and no error.
        UploadReviewScreen(
          File.createTempFile("take", ".m4a"), "بازبینی ضبط", ReviewLinks.Record({ calls += "rerecord" }, { calls += "delete" }),
          step = 2, steps = 4, append = false, minutesLeft = 30, short = null, partialMinutes = null, isClass = false,
          durationRead = true, storing = false, error = null, onPrimaryConfirm = { calls += "confirm" }, onPartial = {},
          onBuy = {}, onLeave = {},
        )
      }
    }
    compose.onNodeWithText("ساخت یادداشت").performClick()
    compose.onNodeWithText("حذف").performClick()
    // The list order shows confirm came through onPrimaryConfirm and delete through the link, with
    // no rerecord call.
    compose.runOnIdle { assertEquals(listOf("confirm", "delete"), calls) }
  }

  @Test
  fun templateStepConfirmsThePickedTemplate() {
    val confirmed = mutableListOf<String>()
    val t = ApiClient.Template("t1", "جلسه", "prompt", isBuiltin = true)
    compose.setContent {
      AvajeTheme {
        // "t1" is also passed as the selected id, so confirming reports it without a pick in the
        // list.
        TemplateStepScreen(listOf(t), emptyList(), "t1", null, 30, busy = false, onSave = { _, _, _ -> },
          onConfirm = { confirmed += it }, onBack = {}, onLeave = {}, onSelectedChange = {})
      }
    }
    compose.onNodeWithText("تأیید و ساخت یادداشت").performClick()
    compose.runOnIdle { assertEquals(listOf("t1"), confirmed) }
  }

  @Test
  fun makingNoteOpensTheNoteOnceReady() {
    val opened = mutableListOf<String>()
    // CreatedNotes links the upload item id to note n-ready, which the repository holds as Ready;
    // together they let the screen go from the item to a ready note.
    CreatedNotes.record("item-ready", CreatedNote("n-ready"))
    NotesRepository.upsert(note("n-ready", NoteStatus.Ready))
    compose.setContent {
      AvajeTheme { MakingNoteScreen("item-ready", false, "یادداشت‌ها", 30, onLeave = {}, onOpenNote = { opened += it }, onRefresh = {}) }
    }
    compose.onNodeWithText("یادداشتتون آماده‌ست").assertExists()
    // The test advances the virtual clock by one second before it expects onOpenNote to have
    // fired.
    compose.mainClock.advanceTimeBy(1_000)
    compose.runOnIdle { assertEquals(listOf("n-ready"), opened) }
    // Removes the note from the shared repository so it does not leak into other tests.
    NotesRepository.removeId("n-ready")
  }

  @Test
  fun collectionDetailOpensAMemberNote() {
    val opened = mutableListOf<String>()
    val c = ApiClient.Collection("c1", "Project X", notes = listOf(note("n1", NoteStatus.Ready)))
    compose.setContent { AvajeTheme { CollectionDetailScreen(c, onBack = {}, onOpenNote = { opened += it.id }) } }
    // Clicking the member's title reports that note's id through onOpenNote.
    compose.onNodeWithText("Budget meeting").performClick()
    compose.runOnIdle { assertEquals(listOf("n1"), opened) }
  }
}
