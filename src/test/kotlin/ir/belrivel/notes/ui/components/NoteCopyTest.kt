/*
 * Checks the plain-text copies of a note. composeNoteForCopy trims each part, drops blank ones and
 * joins the rest with blank lines. It puts the title after "# " and the conversation and action
 * items under their own second-level headings. composeConversationForCopy writes one
 * speaker-prefixed line for each non-blank segment.
 */
package ir.belrivel.notes.ui.components

import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.SpeakerSegment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteCopyTest {
  @Test
  fun noteCopyJoinsTheNonBlankParts() {
    // Worked case: the title trims to "Hi", the empty summary and the whitespace-only body are
    // dropped, and of the two items only " a " survives, as "- a".
    assertEquals("# Hi\n\n## کارها\n- a", composeNoteForCopy(" Hi ", "", "  ", listOf(" a ", "")))
    assertEquals(
      "# T\n\nS\n\nB\n\n## گفتگو\nx: y\n\n## کارها\n- a\n- b",
      composeNoteForCopy("T", " S ", "B", listOf("a", "b"), conversation = "x: y"),
    )
    // When every part is blank the result is the empty string, with no leftover headings.
    assertEquals("", composeNoteForCopy("", " ", "", listOf(" ")))
  }

  @Test
  fun conversationCopyNamesSpeakersAndSkipsEmptyTurns() {
    val note = Note(
      id = "n", title = "", type = "voice", text = "", durationSec = 3, status = NoteStatus.Ready,
      sourceTranscriptionId = null, cleanedText = "", summary = "", actionItems = emptyList(),
      keyPoints = emptyList(), createdAt = 0, updatedAt = 0,
      segments = listOf(
        SpeakerSegment("1", 0.0, 1.0, " سلام "),
        SpeakerSegment("2", 1.0, 2.0, "  "),
        SpeakerSegment("2", 2.0, 3.0, "خوبی"),
      ),
      // A blank saved name falls back to the numbered label.
      speakerNames = mapOf("1" to " سارا ", "2" to " "),
    )
    // The whitespace-only second segment produces no line. Speaker 1 uses the trimmed saved name,
    // and speaker 2's blank name falls back to the numbered label.
    assertEquals("سارا: سلام\nگوینده ۲: خوبی", composeConversationForCopy(note))
  }
}
