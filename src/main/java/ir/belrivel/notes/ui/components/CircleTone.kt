/*
 * Enumerates three circle tones: Ok, Bad and Accent.
 */
package ir.belrivel.notes.ui.components

enum class CircleTone { Ok, Bad, Accent }
