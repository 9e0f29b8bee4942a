/*
 * Holds a labelled click action, with a flag for a danger style.
 */
package ir.belrivel.notes.ui.components

data class FlowLink(
    val label: String,
    val danger: Boolean,
    val onClick: () -> Unit,
)
