package ir.belrivel.notes.ui.components

import androidx.compose.ui.graphics.Color

/** A pill's background, border and foreground colours. */
data class PillTone(val bg: Color, val line: Color, val fg: Color)
