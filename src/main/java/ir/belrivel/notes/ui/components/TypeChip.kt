/*
 * Draws a note type as a single-line pill label whose background, border and text colour all
 * switch together on selection. It has no click handling of its own.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/** A note-type chip such as «جلسه»; the selected one is accent on accentWeak. */
@Composable
fun TypeChip(text: String, selected: Boolean = false) {
    // Background comes before padding, so the fill and the one-dp border cover the padded area and
    // not just the glyphs. softWrap false with maxLines 1 keeps a long type on one line.
    Text(
        text,
        Modifier
            .background(if (selected) DirD.accentWeak else DirD.surface, Shapes.pill)
            .border(1.dp, if (selected) DirD.aline else DirD.line, Shapes.pill)
            .padding(horizontal = 10.dp, vertical = 3.dp),
        color = if (selected) DirD.accent else DirD.ink2,
        softWrap = false,
        maxLines = 1,
        style = AppType.chip,
    )
}
