package ir.belrivel.notes.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD

/**
 * The live recording wave: one rounded accent bar per level (0..1), spread evenly over the width
 * and centred on the middle line. A silent level still shows a short bar.
 */
@Composable
fun LiveWave(levels: List<Float>, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        if (levels.isEmpty()) return@Canvas
        val step = size.width / levels.size
        val bar = (step * 0.55f).coerceAtMost(6.dp.toPx())
        val minH = 4.dp.toPx()
        levels.forEachIndexed { i, level ->
            val h = ((level.coerceIn(0f, 1f) * size.height).coerceAtLeast(minH) - bar).coerceAtLeast(0f)
            val x = step * i + step / 2
            drawLine(
                DirD.accent,
                Offset(x, (size.height - h) / 2),
                Offset(x, (size.height + h) / 2),
                strokeWidth = bar,
                cap = StrokeCap.Round,
            )
        }
    }
}
