/*
 * Draws a small pill label. chipColors maps the kind to a fill, border and text colour, and the
 * Row paints them in the pill shape around an optional icon and one unwrapped line of text. The
 * chip becomes tappable only when a handler is given.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/** Background, border and foreground of each kind; every ChipKind is listed. */
private fun chipColors(kind: ChipKind): Triple<Color, Color, Color> = when (kind) {
    ChipKind.Default -> Triple(DirD.surface, DirD.line, DirD.ink2)
    ChipKind.Accent -> Triple(DirD.accentWeak, DirD.aline, DirD.accent)
    ChipKind.Ok -> Triple(DirD.okWeak, DirD.okLine, DirD.ok)
    ChipKind.Fail -> Triple(DirD.failWeak, DirD.failLine, DirD.fail)
    // The border matches the fill, so a Plain chip shows no visible outline.
    ChipKind.Plain -> Triple(DirD.surface2, DirD.surface2, DirD.ink2)
    // Solid fills and outlines the chip with ink and writes its text in white.
    ChipKind.Solid -> Triple(DirD.ink, DirD.ink, Color.White)
}

/**
 * A one-line pill with an optional leading [icon]. [kind] picks the colours (Solid marks the
 * selected one of a filter row); with [onClick] the chip is tappable.
 */
@Composable
fun Chip(
    text: String,
    modifier: Modifier = Modifier,
    kind: ChipKind = ChipKind.Default,
    icon: ImageVector? = null,
    iconSize: Dp = 14.dp,
    fontSize: TextUnit = TextUnit.Unspecified,
    onClick: (() -> Unit)? = null,
) {
    // The Triple here is in the order background, border, foreground, unlike AppButton's colors,
    // and this destructuring depends on that order.
    val (bg, line, fg) = chipColors(kind)
    // clip comes before clickable, so the ripple stays inside the pill. padding comes after it, so
    // the whole padded area takes taps.
    Row(
        modifier
            .clip(Shapes.pill)
            .background(bg, Shapes.pill)
            .border(1.dp, line, Shapes.pill)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) AppIcon(icon, iconSize, fg)
        // With wrapping off, a long label stays on one line and is cut at the chip's width. An
        // Unspecified fontSize keeps the size from AppType.chip.
        Text(text, color = fg, fontSize = fontSize, style = AppType.chip, softWrap = false, maxLines = 1)
    }
}
