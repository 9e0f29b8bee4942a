/*
 * Supplies a composable lambda that runs inside a caller's Row. It draws a group with a wifi-off
 * icon and a fixed status text, then a chip with a retry icon.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

internal object ComposableSingletonsStatusScreens4 {

    /**
     * The receiver is RowScope, so the caller's Row places the inner Row and the Chip side by
     * side. The 8.dp spacing applies only between the icon and the text inside the inner Row.
     */
    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(
                space = 8.dp
            )
        ) {
            AppIcon(icon = AppIcons.wifiOff, size = 16.dp, tint = DirD.ink2)
            Text(text = "آفلاین، ۱ مورد در صف", color = DirD.ink2, style = AppType.chip)
        }
        Chip(text = "ارسال خودکار", icon = AppIcons.retry, iconSize = 12.dp, fontSize = 10.5.sp)
    }
}
