/*
 * A block keeping raw source text, tagged with its LockedKind.
 */
package ir.belrivel.notes.ui.editor

data class LockedBlock(
    val source: String,
    val kind: LockedKind,
    override val gap: Boolean = false,
    override val id: Long = nextBlockId()
) : NoteBlock()
