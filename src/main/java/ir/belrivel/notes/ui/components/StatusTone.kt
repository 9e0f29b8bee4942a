package ir.belrivel.notes.ui.components

/**
 * Internal, so these tones are visible only within this module.
 */
internal enum class StatusTone { Accent, Fail, Mut }
