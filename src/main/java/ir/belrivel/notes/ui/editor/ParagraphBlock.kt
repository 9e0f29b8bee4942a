package ir.belrivel.notes.ui.editor

/**
 * Plain text line. gap means a blank line stands before it in the markdown.
 */
data class ParagraphBlock(
    val text: String,
    override val gap: Boolean = false,
    override val id: Long = nextBlockId()
) : NoteBlock()
