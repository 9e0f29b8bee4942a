/*
 * A list item block holding text, indent and a marker defaulting to "-".
 */
package ir.belrivel.notes.ui.editor

data class BulletBlock(
    val text: String,
    val indent: String = "",
    val marker: String = "-",
    override val gap: Boolean = false,
    override val id: Long = nextBlockId()
) : NoteBlock()
