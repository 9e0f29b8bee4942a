/*
 * Holds four immutable strings (title, message, confirm and keep) as one value.
 */
package ir.belrivel.notes.ui.components

data class DiscardTakeCopy(
    val title: String,
    val message: String,
    val confirm: String,
    val keep: String,
)
