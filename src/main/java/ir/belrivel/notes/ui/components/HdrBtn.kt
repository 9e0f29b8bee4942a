/*
 * Draws a fixed 38dp round header button with a surface fill, a line border and a centred 20dp
 * icon. It has no tap handling and no modifier parameter.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD

/** A round header button showing [icon] in the header-icon ink. */
@Composable
fun HdrBtn(icon: ImageVector) {
    // Unlike CircleIconButton there is no clip or clickable, so any tap handling has to be added
    // around it.
    Box(
        Modifier
            .size(38.dp)
            .background(DirD.surface, CircleShape)
            .border(1.dp, DirD.line, CircleShape),
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, 20.dp, DirD.headerIcon) }
}
