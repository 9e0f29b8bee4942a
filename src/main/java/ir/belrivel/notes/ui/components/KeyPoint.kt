/*
 * Lays out a tip as a row: a ticked circle followed by body text.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/** One tip of a list: a small ok-tick circle, then [text]. */
@Composable
fun KeyPoint(text: String) {
    // Items are 10dp apart and centred vertically, so a multi-line tip keeps its tick at the
    // middle of the text.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(22.dp).background(DirD.okWeak, CircleShape), contentAlignment = Alignment.Center) {
            AppIcon(AppIcons.check, 12.dp, DirD.ok)
        }
        // The text has no line limit, so a long tip wraps within the row.
        Text(text, color = DirD.body, style = AppType.sm)
    }
}
