/*
 * A heading block storing a numeric level alongside its text, gap and id.
 */
package ir.belrivel.notes.ui.editor

data class HeadingBlock(
    val level: Int,
    val text: String,
    override val gap: Boolean = false,
    override val id: Long = nextBlockId()
) : NoteBlock()
