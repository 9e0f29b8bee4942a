/*
 * Immutable key list plus text, both empty by default.
 */
package ir.belrivel.notes.ui.messages

data class Draft(val keys: List<String> = emptyList(), val text: String = "")
