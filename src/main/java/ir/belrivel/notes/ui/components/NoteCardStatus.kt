/*
 * Defines three fixed status constants, whose ordinals follow the declaration order Ready, Work,
 * Fail.
 */
package ir.belrivel.notes.ui.components

enum class NoteCardStatus { Ready, Work, Fail }
