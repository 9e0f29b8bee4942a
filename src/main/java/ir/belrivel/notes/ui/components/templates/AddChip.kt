/*
 * Draws a tappable pill label in accent text that the template editor uses to add blocks. It has
 * two looks: a dashed outline with no fill, or a solid accentWeak fill with no outline. Both share
 * the same clip, click area, padding and type style.
 */
package ir.belrivel.notes.ui.components.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.components.dashedBorder
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/** A chip that adds a block: filled accentWeak, or with a dashed outline when [dashed]. */
@Composable
fun AddChip(text: String, dashed: Boolean, onClick: () -> Unit) {
    // The clip is applied first in both variants, so the click ripple added below stays inside the
    // pill.
    val base = Modifier.clip(Shapes.pill)
    // The click handler sits before the padding, so taps anywhere in the padded chip count, not
    // only on the text.
    Text(
        text,
        modifier = (if (dashed) base.dashedBorder(DirD.aline, 999.dp) else base.background(DirD.accentWeak, Shapes.pill))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = DirD.accent,
        softWrap = false,
        maxLines = 1,
        style = AppType.chip.copy(fontSize = 12.sp),
    )
}
