package ir.belrivel.notes.ui.editor

/** A quote block in a note. */
data class QuoteBlock(
    val text: String,
    override val gap: Boolean = false,
    override val id: Long = nextBlockId(),
) : NoteBlock()
