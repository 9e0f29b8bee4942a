/*
 * Three chip tones, Accent, Ok and Muted, with no data.
 */
package ir.belrivel.notes.ui.messages

enum class ChipTone { Accent, Ok, Muted }
