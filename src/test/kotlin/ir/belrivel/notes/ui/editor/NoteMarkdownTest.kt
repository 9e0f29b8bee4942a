package ir.belrivel.notes.ui.editor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class NoteMarkdownTest {
  @Test
  fun markdownRoundTripsThroughBlocks() {
    val md = "## Plan\n\n1. **first** step\n2. second\n\n- [x] done\n- [ ] open\n\n> a quote\n\n| a | b |\n|---|---|\nplain"
    val blocks = editableNoteBlocks(md)
    assertEquals(
      listOf(HeadingBlock::class, NumberedBlock::class, NumberedBlock::class, ChecklistBlock::class,
        ChecklistBlock::class, QuoteBlock::class, LockedBlock::class, ParagraphBlock::class),
      blocks.map { it::class })
    assertEquals("**first** step", getBlockText(blocks[1]))
    assertEquals(listOf(true, false), blocks.filterIsInstance<ChecklistBlock>().map { it.checked })
    assertEquals(LockedKind.Table, (blocks[6] as LockedBlock).kind)
    assertEquals(listOf(false, true, false, true, false, true, true, false), blocks.map { it.gap })
    assertEquals(md, serializeNoteBlocks(blocks))
  }

  @Test
  fun boldTogglesOnAndOffAndHidesItsMarkers() {
    // A selection is wrapped and stays on the same word.
    assertEquals("a **bc** d" to 4..6, toggleBoldSource("a bc d", 2, 4))
    // Selecting the visible bold word (end lands after the closing marker) takes the bold off.
    assertEquals("a bc d" to 2..4, toggleBoldSource("a **bc** d", 4, 8))
    // A bare caret gets an empty pair to type into.
    assertEquals("ab****" to 4..4, toggleBoldSource("ab", 2, 2))
    assertEquals(listOf(0 to 4, 9 to 12), boldMarkerPairs("**ab** c **d** **"))
    assertEquals(2, firstVisibleOffset("**ab** c"))
    assertEquals(0, firstVisibleOffset("a **b**"))
  }

  @Test
  fun normalizingDropsOnlyWhatParsingLoses() {
    assertEquals("# T\n\n- a\n- b", normalizeNoteMarkdown("\r\n# T  \r\n\r\n\r\n- a\n- b\n\n"))
    // A run of numbered items counts on from its first number; a blank line starts a new run.
    assertEquals("3. a\n4. b\n\n1. c", normalizeNoteMarkdown("3. a\n3. b\n\n1. c"))
    assertNotEquals(normalizeNoteMarkdown("a\nb"), normalizeNoteMarkdown("a\n\nb"))
  }

}
