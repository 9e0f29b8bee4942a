/*
 * Keeps a note's Markdown as an editable list of blocks, each paired with the text field value the
 * UI shows, and rebuilds Markdown from them on demand. Text edits, Enter, backspace at a block's
 * start and the toolbar actions all change the blocks list, and pendingFocus asks the UI to move
 * focus and caret. Before each change the current blocks go onto a bounded undo stack. Typing is
 * pushed less often, so a burst of keystrokes undoes as one step. Locked blocks cannot be
 * restyled, and backspace never merges into them.
 */
package ir.belrivel.notes.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

class NoteBlockEditorState(initial: String) {
  /**
   * Observable list, so inserting, removing or replacing entries recomposes the editor.
   */
  val blocks = mutableStateListOf<BlockUi>()
  var focusedId by mutableStateOf<Long?>(null)
    internal set
  var styleMenuOpen by mutableStateOf(false)
  /**
   * Set after splits, merges, restyles and undo so the UI can move focus and caret once the new
   * layout exists.
   */
  internal var pendingFocus by mutableStateOf<FocusRequest?>(null)
  /**
   * Each entry is a full copy of the blocks, with live text merged in by snapshot().
   */
  private val undoStack = ArrayDeque<List<NoteBlock>>()
  /**
   * Zero means the next keystroke always starts a new undo step.
   */
  private var lastTypingPush = 0L
  var canUndo by mutableStateOf(false)
    private set

  init {
    // An empty or block-less note still gets one empty paragraph, so there is always a field to
    // type in.
    val parsed = editableNoteBlocks(initial).ifEmpty { listOf(ParagraphBlock("")) }
    blocks.addAll(parsed.map { BlockUi(it, getBlockText(it)) })
  }

  val focused: BlockUi?
    get() = blocks.firstOrNull { it.id == focusedId }

  fun markdown(): String = serializeNoteBlocks(snapshot())

  /**
   * Field text can be newer than the stored block, so it is written back into each block before
   * serializing or saving an undo step.
   */
  private fun snapshot(): List<NoteBlock> =
      blocks.map { withText(it.block, it.value.text) }

  fun onValueChange(index: Int, v: TextFieldValue) {
    val ui = blocks.getOrNull(index) ?: return
    // A newline in the field means Enter was pressed; only the first newline splits, and any later
    // ones stay in the new block's text.
    val nl = v.text.indexOf('\n')
    if (nl < 0) {
      pushTypingUndo()
      ui.value = v; return
    }
    pushUndo()
    val before = v.text.substring(0, nl)
    val after = v.text.substring(nl + 1)
    // Enter on an empty list item ends the list instead of adding another item
    if (before.isEmpty() && after.isEmpty() && isListItem(ui.block)) {
      ui.block = ParagraphBlock("", ui.block.gap)
      ui.value = TextFieldValue("")
      return
    }
    ui.value = TextFieldValue(before, TextRange(before.length))
    // The text after the newline moves to a new block inserted right below, which gets focus with
    // the caret at its start.
    val next = BlockUi(continuationOf(ui.block), after)
    blocks.add(index + 1, next)
    pendingFocus = FocusRequest(next.id, TextRange.Zero)
  }

  fun onBackspaceAtStart(index: Int): Boolean {
    val ui = blocks.getOrNull(index) ?: return false
    // With text present, backspace only turns a styled block back into a paragraph; for plain or
    // locked blocks it returns false and leaves the key to the field.
    if (ui.value.text.isNotEmpty()) {
      if (ui.block !is ParagraphBlock && ui.block !is LockedBlock) {
        pushUndo()
        ui.block = ParagraphBlock("", ui.block.gap); return true
      }
      return false
    }
    // An empty block is removed, and focus jumps to the end of the nearest earlier unlocked block;
    // with none, nothing changes.
    val prev = (index - 1 downTo 0).firstOrNull { blocks[it].block !is LockedBlock } ?: return false
    pushUndo()
    blocks.removeAt(index)
    blocks[prev].let { pendingFocus = FocusRequest(it.id, TextRange(it.value.text.length)) }
    return true
  }

  fun toggleChecked(index: Int) {
    val b = blocks.getOrNull(index)?.block as? ChecklistBlock ?: return
    pushUndo()
    blocks[index].block = b.copy(checked = !b.checked)
  }

  val currentStyle: BlockStyle
    get() = when (val b = focused?.block) {
      is HeadingBlock -> if (b.level >= 3) BlockStyle.Sub else BlockStyle.Section
      else -> BlockStyle.Text
    }
  val currentList: ListStyle?
    get() = when (focused?.block) {
      is BulletBlock -> ListStyle.Bullet
      is NumberedBlock -> ListStyle.Numbered
      is ChecklistBlock -> ListStyle.Checklist
      else -> null
    }
  val isQuote: Boolean
    get() = focused?.block is QuoteBlock

  fun applyStyle(s: BlockStyle) {
    val ui = editable() ?: return
    pushUndo()
    ui.block = when (s) {
      BlockStyle.Text -> ParagraphBlock("", ui.block.gap)
      BlockStyle.Section -> HeadingBlock(2, "", ui.block.gap)
      BlockStyle.Sub -> HeadingBlock(3, "", ui.block.gap)
    }
    restoreCaret(ui)
  }

  fun toggleList(s: ListStyle) {
    val ui = editable() ?: return
    pushUndo()
    val gap = ui.block.gap
    // Choosing the list style the block already has turns it back into a paragraph.
    ui.block = if (currentList == s) {
      ParagraphBlock("", gap)
    } else when (s) {
      ListStyle.Bullet -> BulletBlock("", gap = gap)
      ListStyle.Numbered -> NumberedBlock("", numberFor(blocks.indexOf(ui)), gap = gap)
      ListStyle.Checklist -> ChecklistBlock("", false, gap = gap)
    }
    restoreCaret(ui)
  }

  fun toggleQuote() {
    val ui = editable() ?: return
    pushUndo()
    ui.block = if (ui.block is QuoteBlock) ParagraphBlock("", ui.block.gap) else QuoteBlock("", ui.block.gap)
    restoreCaret(ui)
  }

  fun toggleBold() {
    val ui = editable() ?: return
    pushUndo()
    val sel = ui.value.selection
    val (out, range) = toggleBoldSource(ui.value.text, sel.start, sel.end)
    ui.value = TextFieldValue(out, TextRange(range.first, range.last))
    pendingFocus = FocusRequest(ui.id, TextRange(range.first, range.last))
  }

  fun undo() {
    val snap = undoStack.removeLastOrNull() ?: return
    canUndo = undoStack.isNotEmpty()
    lastTypingPush = 0L
    // After undo, focus stays at the same position, clamped to the restored list. Example: focus
    // at index 5 with 3 restored blocks goes to index 2, and no focus (-1) goes to index 0.
    val at = blocks.indexOfFirst { it.id == focusedId }
    blocks.clear()
    blocks.addAll(snap.map { BlockUi(it, getBlockText(it)) })
    val dest = blocks.getOrNull(at.coerceIn(0, (blocks.size - 1).coerceAtLeast(0)))
    focusedId = dest?.id
    dest?.let { pendingFocus = FocusRequest(it.id, TextRange(it.value.text.length)) }
  }

  /**
   * Walks back through adjacent numbered blocks until one has a gap, then adds the distance to
   * that block's number. Example: blocks 0 to 2 numbered, block 0 numbered 4, none with a gap,
   * index 2 gives 4 + 2 = 6.
   */
  fun numberFor(index: Int): Int {
    var i = index
    var offset = 0
    while (i > 0) {
      val curr = blocks[i].block
      val prev = blocks[i - 1].block
      if (curr !is NumberedBlock || curr.gap || prev !is NumberedBlock) break
      i -= 1
      offset += 1
    }
    return ((blocks.getOrNull(i)?.block as? NumberedBlock)?.number ?: 1) + offset
  }

  private fun editable(): BlockUi? = focused?.takeIf { it.block !is LockedBlock }

  private fun restoreCaret(ui: BlockUi) {
    pendingFocus = FocusRequest(ui.id, ui.value.selection)
  }

  private fun pushUndo() {
    undoStack.addLast(snapshot())
    // Holds at most 60 steps, and the oldest is dropped first.
    if (undoStack.size > 60) undoStack.removeFirst()
    canUndo = true
    // Resetting here makes the next keystroke after a structural change its own undo step.
    lastTypingPush = 0L
  }

  // Typing within 700 ms of the last snapshot is merged into that undo step
  private fun pushTypingUndo() {
    val now = System.currentTimeMillis()
    if (now - lastTypingPush < 700L) return
    lastTypingPush = now
    undoStack.addLast(snapshot())
    if (undoStack.size > 60) undoStack.removeFirst()
    canUndo = true
  }
}
