/*
 * Shows a small round dot that fades in and out without end, as a marker of live activity in a
 * given colour.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** A 7dp dot in [color] whose opacity pulses between 1 and 0.3. */
@Composable
fun PulsingDot(color: Color, modifier: Modifier = Modifier) {
    // Each fade from 1 to 0.3 is 700 ms and linear, and Reverse plays it back the other way, so
    // one full out-and-back pulse takes 1400 ms. The infinite transition is remembered, so it
    // keeps running across recompositions.
    val alpha by rememberInfiniteTransition(label = "pulse").animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulseAlpha",
    )
    // alpha comes before background, so the whole circle fades along with its fill.
    Box(modifier.size(7.dp).alpha(alpha).background(color, CircleShape))
}
