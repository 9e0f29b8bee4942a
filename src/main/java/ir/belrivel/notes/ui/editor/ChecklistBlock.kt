/*
 * A list item with a checked flag, unchecked by default, plus indent and marker.
 */
package ir.belrivel.notes.ui.editor

data class ChecklistBlock(
    val text: String,
    val checked: Boolean = false,
    val indent: String = "",
    val marker: String = "-",
    override val gap: Boolean = false,
    override val id: Long = nextBlockId()
) : NoteBlock()
