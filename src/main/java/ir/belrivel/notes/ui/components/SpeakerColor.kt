package ir.belrivel.notes.ui.components

import androidx.compose.ui.graphics.Color

/** رنگ نشانگرِ گوینده. */
internal data class SpeakerColor(val dot: Color)
