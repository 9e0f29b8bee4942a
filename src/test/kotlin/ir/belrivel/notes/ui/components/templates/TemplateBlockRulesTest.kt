package ir.belrivel.notes.ui.components.templates

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import ir.belrivel.notes.data.TemplateBlock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateBlockRulesTest {
  private val stock = listOf(TemplateBlock("p", "خلاصه", "i", "list", preset = "summary"))
  private val summary = TemplateBlock("a", "خلاصه", "i", "list", preset = "summary")
  private val renamed = TemplateBlock("b", "جمع‌بندی", "j", "list", kind = "summary", custom = true)

  @Test
  fun renameRefusesACustomBlockTakingATitleItsKindStillHolds() {
    var out: List<TemplateBlock>? = null
    val both = listOf(summary, renamed)
    assertEquals("خلاصه", requiredTextOf(requiredTitles(both), renamed))
    renameBlock(renamed, 1, both, requiredTitles(both), { out = it }, stock, "خلاصه")
    assertNull(out)
    // Once no other block holds the stock title, renaming back is allowed and clears custom.
    renameBlock(renamed, 0, listOf(renamed), requiredTitles(listOf(renamed)), { out = it }, stock, "خلاصه")
    assertEquals(listOf(renamed.copy(title = "خلاصه", custom = false)), out)
    // Renaming a preset block away from its stock title marks it custom.
    renameBlock(summary, 0, listOf(summary), emptyMap(), { out = it }, stock, "نکته‌ها")
    assertTrue(out!!.single().custom)
  }

  @Test
  fun removeOffersUndoAndAppendOpensTheNewBlock() = Snapshot.withMutableSnapshot {
    // In a snapshot of its own: state written straight into the global snapshot outside any
    // composition would stay pending and keep later Compose tests in this JVM from going idle.
    val host = BlockUndoHost()
    val open = mutableStateOf<String?>("b")
    val focus = mutableStateOf<String?>(null)
    val adding = mutableStateOf(false)
    var list = listOf(summary, renamed)
    removeBlock(1, list, { list = it }, host, open, focus, adding)
    assertEquals(listOf(summary), list)
    assertNull(open.value)
    assertEquals("«جمع‌بندی» حذف شد", host.current!!.text)
    host.current!!.onUndo()
    assertEquals(listOf(summary, renamed), list)
    assertEquals("b", open.value)

    adding.value = true
    val extra = TemplateBlock("c", "", "", "list")
    appendBlock(list, { list = it }, open, focus, adding, extra, custom = true)
    assertEquals(extra.copy(custom = true), list.last())
    assertEquals("c", open.value)
    assertEquals("c", focus.value)
    assertFalse(adding.value)
  }
}
