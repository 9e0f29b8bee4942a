/*
 * Draws a thin, rounded, determinate progress bar whose fill animates toward each new value.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD

/** A determinate bar: the accent fill covers [progress] (0..1) of the weak accent track. */
@Composable
fun ProgressBar(progress: Float, modifier: Modifier = Modifier) {
    // Progress is clamped before it is animated, so 1.4 targets 1 and -0.2 targets 0. Each change
    // glides over 300 ms from the current fraction rather than jumping.
    val fraction by animateFloatAsState(
        targetValue = progress.coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
        label = "progress",
    )
    // The track is 4dp tall and full width, and its 99dp radius is more than half the height, so
    // both ends are fully round.
    Box(modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(99.dp)).background(DirD.accentWeak)) {
        // The fill's width is the animated fraction of the track, e.g. 120dp on a 300dp track at
        // 0.4. At 0 the fill has no width.
        Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().clip(RoundedCornerShape(99.dp)).background(DirD.accent))
    }
}
