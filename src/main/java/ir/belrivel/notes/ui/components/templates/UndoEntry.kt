/*
 * Bundles a text, an undo callback and a numeric id.
 */
package ir.belrivel.notes.ui.components.templates

internal data class UndoEntry(
    val text: String,
    val onUndo: () -> Unit,
    val id: Long
)
