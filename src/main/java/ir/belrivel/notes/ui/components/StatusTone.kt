package ir.belrivel.notes.ui.components

/**
 * Private, so these tones are visible only within this file.
 */
private enum class StatusTone { Accent, Fail, Mut }
