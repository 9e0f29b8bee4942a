/*
 * A round, outlined icon button: a fixed-size Box clipped and filled as a circle in the surface
 * colour with the line border. Its icon is centred in the header-icon ink, and tap handling is
 * added only when onClick is given.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD

/** A round outlined button of [size] showing [icon]; with a null [onClick] it draws but takes no taps. */
@Composable
fun CircleIconButton(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    iconSize: Dp = 20.dp,
    onClick: (() -> Unit)? = null,
) {
    // The clip comes before the optional clickable, so the ripple is circular. Without onClick
    // there is no click handler and no ripple.
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(DirD.surface, CircleShape)
            .border(1.dp, DirD.line, CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, iconSize, DirD.headerIcon) }
}
