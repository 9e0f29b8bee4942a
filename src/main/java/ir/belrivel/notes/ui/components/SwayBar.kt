package ir.belrivel.notes.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Progress without a percentage: a [fill] segment sways back and forth on a [track] of
 * [thickness], telling the work is alive without a made-up number.
 */
@Composable
fun SwayBar(
    modifier: Modifier = Modifier,
    thickness: Dp = 4.dp,
    track: Color = DirD.accentWeak,
    fill: Color = DirD.accent,
) {
    val transition = rememberInfiniteTransition(label = "sway")
    // Reverse makes each 1200 ms sweep come back the same way instead of jumping to the start.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "swayOffset",
    )
    BoxWithConstraints(modifier.fillMaxWidth().height(thickness).clip(Shapes.pill).background(track, Shapes.pill)) {
        // The segment is 0.4 of the width and travels 0.6 of it, so at phase 1 it meets the end.
        Box(
            Modifier
                .offset(x = maxWidth * 0.6f * phase)
                .fillMaxWidth(0.4f)
                .fillMaxHeight()
                .clip(Shapes.pill)
                .background(fill, Shapes.pill),
        )
    }
}
