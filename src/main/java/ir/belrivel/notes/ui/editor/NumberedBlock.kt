package ir.belrivel.notes.ui.editor

/**
 * number is the one written in the source; a run of adjacent items counts on from its first.
 */
data class NumberedBlock(
    val text: String,
    val number: Int,
    val indent: String = "",
    override val gap: Boolean = false,
    override val id: Long = nextBlockId()
) : NoteBlock()
