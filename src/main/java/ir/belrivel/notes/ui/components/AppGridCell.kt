/*
 * Draws one share-grid entry as a column: a 52dp rounded tile with a centred 24dp icon, and a
 * caption 6dp below it. The primary flag switches the fill, border and icon tint together:
 * surface, line and headerIcon become accent, accent and accentInk. The cell has no click handling
 * of its own, so any tap behaviour has to come through the caller's modifier.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/** One target of the share grid: an icon tile and its [label]; the [primary] tile is accent-filled. */
@Composable
fun AppGridCell(icon: ImageVector, label: String, primary: Boolean = false, modifier: Modifier = Modifier) {
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .size(52.dp)
                .background(if (primary) DirD.accent else DirD.surface, Shapes.md)
                .border(1.dp, if (primary) DirD.accent else DirD.line, Shapes.md),
            contentAlignment = Alignment.Center,
        ) { AppIcon(icon, 24.dp, if (primary) DirD.accentInk else DirD.headerIcon) }
        // One line and no overflow setting: a long label is clipped at the cell's width, not
        // wrapped.
        Text(label, color = DirD.ink2, style = AppType.xs, maxLines = 1)
    }
}
