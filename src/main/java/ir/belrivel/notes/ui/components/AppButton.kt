package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/** Background, foreground and border of each kind; no else branch, so every BtnKind is listed. */
private fun colors(kind: BtnKind): Triple<Color, Color, Color> = when (kind) {
    BtnKind.Primary -> Triple(DirD.accent, DirD.accentInk, DirD.accent)
    BtnKind.Ink -> Triple(DirD.ink, Color.White, DirD.ink)
    BtnKind.Ghost -> Triple(Color.Transparent, DirD.ink, DirD.line)
    BtnKind.Outline -> Triple(Color.Transparent, DirD.accent, DirD.aline)
    BtnKind.Default -> Triple(DirD.surface, DirD.ink, DirD.line)
    BtnKind.Danger -> Triple(DirD.failWeak, DirD.fail, DirD.failLine)
    BtnKind.GhostDanger -> Triple(Color.Transparent, DirD.fail, DirD.failLine)
    BtnKind.DangerSolid -> Triple(DirD.fail, Color.White, DirD.fail)
}

/**
 * The app's button. [kind] picks the colours; [block] stretches it over the full width; [large]
 * and [compact] change its height; [pill] rounds its ends fully. A disabled button is greyed out
 * and takes no taps; while [loading] a spinner stands in for the icon and taps are ignored too.
 * [glow] adds a soft accent shadow, and [rtl] lays icon and text out right-to-left.
 */
@Composable
fun AppButton(
    text: String,
    modifier: Modifier = Modifier,
    kind: BtnKind = BtnKind.Default,
    icon: ImageVector? = null,
    block: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    large: Boolean = false,
    compact: Boolean = false,
    pill: Boolean = false,
    glow: Boolean = false,
    rtl: Boolean = false,
    onClick: () -> Unit = {},
) {
    val (bg, fg, line) = if (enabled) colors(kind) else Triple(DirD.surface2, DirD.ink3, DirD.surface2)
    val shape = if (pill) Shapes.pill else Shapes.control
    val direction = if (rtl) LayoutDirection.Rtl else LocalLayoutDirection.current
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        Row(
            modifier
                .then(if (block) Modifier.fillMaxWidth() else Modifier)
                // The shadow goes before the clip so the clip does not cut it off.
                .then(if (glow && enabled) Modifier.shadow(10.dp, shape, ambientColor = DirD.shadowTint, spotColor = DirD.shadowTint) else Modifier)
                .height(if (large) 54.dp else if (compact) 36.dp else 46.dp)
                .clip(shape)
                .background(bg, shape)
                .border(1.dp, line, shape)
                .clickable(enabled = enabled && !loading, role = Role.Button, onClick = onClick)
                .padding(horizontal = if (compact) 14.dp else 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (loading) CircularProgressIndicator(Modifier.size(16.dp), color = fg, strokeWidth = 2.dp)
            else if (icon != null) AppIcon(icon, if (compact) 14.dp else 16.dp, fg)
            Text(
                text,
                color = fg,
                style = if (large) AppType.button.copy(fontSize = 15.sp) else AppType.button,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
