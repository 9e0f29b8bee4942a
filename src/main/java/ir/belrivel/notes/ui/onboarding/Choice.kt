/*
 * Pairs a value with a label and an optional hint, which defaults to null.
 */
package ir.belrivel.notes.ui.onboarding

internal data class Choice(val value: String, val label: String, val hint: String? = null)
