/*
 * Enumerates three copy choices: Note, RawText and Summary, with no attached behavior.
 */
package ir.belrivel.notes.ui.components

enum class CopyTarget {
    Note,
    RawText,
    Summary,
}
