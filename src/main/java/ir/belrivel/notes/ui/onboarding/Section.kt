/*
 * Holds a name and its string items, plus an optional kind that defaults to null.
 */
package ir.belrivel.notes.ui.onboarding

internal data class Section(val name: String, val items: List<String>, val kind: String? = null)
