/*
 * Holds one row's key, text, optional hint and nested flag; data-class equality compares all four.
 */
package ir.belrivel.notes.ui.components

data class TocRow(
    val key: String,
    val text: String,
    val hint: String? = null,
    val nested: Boolean = false,
)
