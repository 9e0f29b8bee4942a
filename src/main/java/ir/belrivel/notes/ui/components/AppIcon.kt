package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/** One of [AppIcons] at [size], tinted; decorative, so it carries no content description. */
@Composable
fun AppIcon(
    icon: ImageVector,
    size: Dp,
    tint: Color = LocalContentColor.current,
    modifier: Modifier = Modifier,
) {
    Icon(icon, contentDescription = null, modifier = modifier.size(size), tint = tint)
}
