/*
 * Sealed base for note blocks; every subtype supplies an id and a gap flag.
 */
package ir.belrivel.notes.ui.editor

sealed class NoteBlock {
    abstract val id: Long
    abstract val gap: Boolean
}
