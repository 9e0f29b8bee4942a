package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * A full-width notice strip. [kind] picks its look: Accent and Fail are tinted and outlined, Soft
 * is a plain grey fill, and Dash is a clear strip with a dashed outline.
 */
@Composable
fun Strip(kind: StripKind, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    val frame = when (kind) {
        StripKind.Accent -> Modifier.background(DirD.accentWeak, Shapes.card).border(1.dp, DirD.aline, Shapes.card)
        StripKind.Soft -> Modifier.background(DirD.surface2, Shapes.card)
        StripKind.Fail -> Modifier.background(DirD.failWeak, Shapes.card).border(1.dp, DirD.failLine, Shapes.card)
        StripKind.Dash -> Modifier.dashedBorder(DirD.line, 14.dp)
    }
    Row(
        modifier.fillMaxWidth().then(frame).padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
