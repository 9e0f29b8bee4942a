/*
 * Draws a first-run empty state: a circular badge holding a mic icon in the accent colour, a bold
 * headline and a softer one-line instruction, with a curved arrow below them pointing down. The
 * outer column's 104 dp bottom padding keeps everything clear of the bottom of the screen. The
 * inner column takes whatever height the arrow leaves and stacks its content against its own
 * bottom, so the text always sits just above the arrow.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

@Composable
fun FirstRunHero(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 104.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // weight(1f) gives this column all height not used by HintCurve, and Alignment.Bottom
        // inside spacedBy pushes the badge and texts down, with 12 dp between them.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Bottom),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(CircleShape)
                    .background(DirD.accentWeak, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(AppIcons.mic, size = 28.dp, tint = DirD.accent)
            }
            Text(
                text = "اولین یادداشتت رو بساز",
                color = DirD.ink,
                textAlign = TextAlign.Center,
                style = AppType.md.copy(fontSize = 17.sp, fontWeight = FontWeight.ExtraBold),
            )
            Text(
                text = "دکمه ضبط را بزن و حرف بزن.",
                color = DirD.ink2,
                textAlign = TextAlign.Center,
                style = AppType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp),
            )
        }
        HintCurve(Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun HintCurve(modifier: Modifier = Modifier) {
    // The arrow uses the accent colour at 55% opacity, so it is lighter than the mic icon.
    val c = DirD.accent.copy(alpha = 0.55f)
    Canvas(modifier = modifier.size(width = 80.dp, height = 176.dp)) {
        val stroke = 2.dp.toPx()
        val leaderY0 = 14.dp.toPx()
        val arrowH = 18.dp.toPx()
        // yEnd stops the curve 14 dp above the bottom edge, leaving a band for the arrow head.
        val yEnd = size.height - leaderY0
        // Curve coordinates are given on a 64 x 100 grid; the curve ends above the arrow tip.
        fun x(u: Float) = u / 64f * size.width
        // The curve is drawn on a 64 x 100 grid that is stretched to the canvas. At density 1 the
        // canvas is 80 x 176 px, so yEnd = 162, x(32) = 40 and y(60) = 97.2.
        fun y(v: Float) = v / 100f * yEnd

        val path = Path().apply {
            moveTo(x(34f), y(0f))
            cubicTo(x(4f), y(20f), x(60f), y(38f), x(34f), y(60f))
            // The curve ends at x(32), the same x as the arrow tip, so the curve and the head line
            // up.
            cubicTo(x(12f), y(78f), x(42f), y(86f), x(32f), y(100f))

            // Arrow head pointing down to the bottom edge
            val tx = x(32f)
            val half = arrowH / 2f
            // The head's arms start one stroke width below the curve end and meet at the bottom
            // edge. At density 1 they run from y = 164 to 176, with half = 9 px.
            moveTo(tx - half, yEnd + stroke)
            lineTo(tx, size.height)
            lineTo(tx + half, yEnd + stroke)
        }
        drawPath(path, c, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
