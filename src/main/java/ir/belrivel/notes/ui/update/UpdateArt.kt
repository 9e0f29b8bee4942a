/*
 * Provides the update screen's primary button and a canvas routine that paints the update badge.
 * The button wraps AppButton as a full-width primary block. The medallion is drawn in layers from
 * back to front, with every size a fraction of radius, so the whole badge scales from one value.
 */
package ir.belrivel.notes.ui.update

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.BtnKind

@Composable
fun UpdatePrimaryButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    AppButton(
        text = label,
        onClick = onClick,
        kind = BtnKind.Primary,
        block = true,
        modifier = modifier.fillMaxWidth(),
    )
}

/**
 * Draws a round update badge with a soft glow, an outer ring and an upward arrow.
 */
fun DrawScope.drawUpdateMedallion(center: Offset, radius: Float, glowScale: Float = 1f) {
    // Only this back glow uses glowScale, so changing it resizes the glow without moving the ring
    // or disc.
    drawCircle(
        color = UpdateAccent.Lapis.copy(alpha = 0.10f),
        radius = radius * 1.5f * glowScale,
        center = center,
    )
    // For radius 100, the ring sits at 128, inside the glow's default 150, with a stroke width of
    // 3.2.
    drawCircle(
        color = UpdateAccent.Lapis.copy(alpha = 0.18f),
        radius = radius * 1.28f,
        center = center,
        style = Stroke(width = radius * 0.032f),
    )
    drawCircle(
        brush = Brush.linearGradient(
            colors = listOf(UpdateAccent.Lapis, UpdateAccent.Azure),
            start = Offset(center.x - radius, center.y - radius),
            end = Offset(center.x + radius, center.y + radius),
        ),
        radius = radius,
        center = center,
    )
    // A translucent highlight, shifted up and to the left.
    drawCircle(
        color = Color.White.copy(alpha = 0.16f),
        radius = radius * 0.5f,
        center = Offset(center.x - radius * 0.34f, center.y - radius * 0.40f),
    )
    // For radius 100, the stroke is 13.7 wide, and the shaft runs from 35.5 below center to 34
    // above it. Each barb ends 25.8 to the side at 6.5 above center; the round caps join the barbs
    // to the shaft tip.
    val sw = radius * 0.137f
    val headY = center.y - radius * 0.34f
    val tailY = center.y + radius * 0.355f
    val arrowHalf = radius * 0.258f
    val arrowY = center.y - radius * 0.065f
    drawLine(
        color = Color.White,
        start = Offset(center.x, tailY),
        end = Offset(center.x, headY),
        strokeWidth = sw,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = Color.White,
        start = Offset(center.x, headY),
        end = Offset(center.x - arrowHalf, arrowY),
        strokeWidth = sw,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = Color.White,
        start = Offset(center.x, headY),
        end = Offset(center.x + arrowHalf, arrowY),
        strokeWidth = sw,
        cap = StrokeCap.Round,
    )
}
