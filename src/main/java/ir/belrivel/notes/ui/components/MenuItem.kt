package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * One row of a menu: [icon] and [text], coloured by [tint] (Accent, Ok and Fail colour the row; the
 * other kinds leave it ink). [showDivider] draws a rule above the row, setting it off from the rows
 * before it.
 */
@Composable
fun MenuItem(
    icon: ImageVector,
    text: String,
    tint: ChipKind = ChipKind.Default,
    showDivider: Boolean = false,
    onClick: () -> Unit = {},
) {
    val color = when (tint) {
        ChipKind.Accent -> DirD.accent
        ChipKind.Ok -> DirD.ok
        ChipKind.Fail -> DirD.fail
        ChipKind.Default, ChipKind.Plain, ChipKind.Solid -> DirD.ink
    }
    if (showDivider) Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(DirD.line2))
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Shapes.control)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(icon, 18.dp, if (color == DirD.ink) DirD.headerIcon else color)
        Text(text, color = color, style = AppType.sm, maxLines = 1)
    }
}
