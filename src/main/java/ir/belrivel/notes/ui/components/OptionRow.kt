/*
 * Draws a full-width, rounded card row with an optional icon tile, a one-line title with an
 * optional leading slot, an optional subtitle, and trailing content. The tone, selected and
 * enabled flags set the fill, border, tile and tint colors. A disabled row is faded by
 * disabledAlpha and loses its click handler. The row shows OptionActionPill only when actionText
 * is set and no trailing slot is given; OptionBadge and OptionChevron are small standalone pieces.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Only the icon tile uses this shape; the card itself takes Shapes.card.
 */
private val TileShape = RoundedCornerShape(11.dp)

@Composable
fun OptionRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    painter: Painter? = null,
    subtitle: String? = null,
    endAligned: Boolean = false,
    actionText: String? = null,
    tone: OptionTone = OptionTone.Normal,
    enabled: Boolean = true,
    selected: Boolean = false,
    topAligned: Boolean = false,
    disabledAlpha: Float = .55f,
    leading: (@Composable RowScope.() -> Unit)? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    val shape = Shapes.card
    // A Recommended row counts as highlighted only while enabled, so a disabled one falls back to
    // the selected or plain styling. Danger ignores enabled, so a disabled danger row keeps its
    // red title and tint.
    val highlighted = tone == OptionTone.Recommended && enabled
    val danger = tone == OptionTone.Danger

    // Modifier order matters here. Alpha comes first, so it fades the whole card. Clip comes
    // before clickable, so the ripple stays inside the rounded shape. Clickable wraps the padding,
    // so the touch area covers the full padded card.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else disabledAlpha)
            .clip(shape)
            .then(
                when {
                    // Highlighted is checked before selected, so a selected Recommended row gets
                    // the gradient instead of the flat accentWeak fill. Both cases use the aline
                    // border.
                    highlighted -> Modifier.background(
                        Brush.horizontalGradient(listOf(DirD.surface, DirD.accentWeak)),
                        shape,
                    )
                    selected -> Modifier.background(DirD.accentWeak, shape)
                    else -> Modifier.background(DirD.surface, shape)
                }
            )
            .border(
                1.dp,
                if (highlighted || selected) DirD.aline else DirD.line,
                shape,
            )
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = if (topAligned) Alignment.Top else Alignment.CenterVertically,
    ) {
        // The tile appears when either image source is given. If both are set, the painter wins:
        // it is drawn untinted at 22dp, while an icon is tinted at 19dp.
        if (icon != null || painter != null) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(
                        when {
                            highlighted -> DirD.accent
                            danger -> DirD.failWeak
                            else -> DirD.accentWeak
                        },
                        TileShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The tile and glyph colors pair up. Highlighted gives a white glyph on an accent
                // tile, danger gives fail on failWeak, and any other row gives accent on
                // accentWeak.
                val tint = when {
                    highlighted -> Color.White
                    danger -> DirD.fail
                    else -> DirD.accent
                }
                if (painter != null) Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
                else if (icon != null) AppIcon(icon, 19.dp, tint)
            }
        }

        // The weight makes this column take the width left between the tile and the trailing
        // content, so trailing keeps its natural size.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight with fill = false lets a long title shrink and ellipsize to make room for
                // the leading slot, without stretching. The leading content therefore sits right
                // after the title text, not at the far edge.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (danger) DirD.fail else DirD.ink,
                    style = AppType.sm.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // This is invoked in the inner Row's scope, so the leading content can use
                // RowScope modifiers next to the title.
                leading?.invoke(this)
            }
            // A blank subtitle such as "  " is skipped just like null, so it adds no empty
            // 2dp-padded line.
            if (!subtitle.isNullOrBlank()) {
                // endAligned lays the subtitle out left-to-right, flush to the right edge
                Text(
                    text = subtitle,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 2.dp),
                    color = DirD.ink2,
                    style = AppType.xs.copy(
                        fontSize = 11.5.sp,
                        lineHeight = 19.sp,
                        fontWeight = FontWeight.Normal,
                        textDirection = if (endAligned) TextDirection.Ltr else TextDirection.Content,
                    ),
                    textAlign = if (endAligned) TextAlign.Right else TextAlign.Start,
                )
            }
        }

        when {
            // Trailing takes precedence, and actionText is ignored when both are set. When neither
            // is set, nothing is drawn and the text column runs to the end padding.
            trailing != null -> trailing()
            actionText != null -> OptionActionPill(actionText)
        }
    }
}

/**
 * The pill has no click handler of its own. Inside OptionRow, a tap on it falls through to the
 * row's onClick. Its text stays on one line.
 */
@Composable
fun OptionActionPill(text: String) {
    Box(
        modifier = Modifier
            .background(DirD.accentWeak, Shapes.pill)
            .padding(horizontal = 12.dp, vertical = 4.dp),
    ) {
        Text(
            text = text,
            color = DirD.accent,
            style = AppType.chip.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            softWrap = false,
        )
    }
}

/**
 * The caller supplies every color. Because the border is applied after the background, it is drawn
 * over the pill fill, and only when borderColor is non-null.
 */
@Composable
fun OptionBadge(
    text: String,
    containerColor: Color,
    contentColor: Color,
    borderColor: Color? = null,
) {
    Box(
        modifier = Modifier
            .background(containerColor, Shapes.pill)
            .then(
                if (borderColor != null)
                    Modifier.border(1.dp, borderColor, Shapes.pill)
                else Modifier
            )
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) {
        Text(
            text = text,
            color = contentColor,
            style = AppType.chip.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            softWrap = false,
        )
    }
}

/**
 * The icon uses a fixed 16dp size and ink3 color, so it can be passed as a row's trailing content.
 */
@Composable
fun OptionChevron() {
    AppIcon(AppIcons.chevronL, 16.dp, DirD.ink3)
}
