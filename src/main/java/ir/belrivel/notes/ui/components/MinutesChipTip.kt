/*
 * Draws a dark tooltip bubble that animates in when it first enters composition. A remembered flag
 * starts false, and a LaunchedEffect keyed on Unit sets it to true once. That change drives
 * animateFloatAsState from 0 to 1 over 140 ms. The one float controls both the opacity and a
 * slight scale-up in the graphics layer.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

internal object MinutesChipTip {

    val content: @Composable () -> Unit = {
        var shown by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { shown = true }
        val tipAlpha by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = tween(140, easing = LinearOutSlowInEasing),
            label = "tipEnter",
        )
        Box(
            Modifier
                // Fades and grows the tip in from its top-end corner once shown.
                .graphicsLayer {
                    alpha = tipAlpha
                    // Scale follows alpha in a straight line: at 0 the tip is at 97% size, at 0.5
                    // it is at 98.5%, and at 1 it is at full size.
                    scaleX = 0.97f + 0.03f * tipAlpha
                    scaleY = 0.97f + 0.03f * tipAlpha
                    // A pivot fraction of x=1, y=0 is the top-right corner of the layer, so the
                    // growth spreads out from that point.
                    transformOrigin = TransformOrigin(1f, 0f)
                }
                .widthIn(max = 184.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(DirD.ink)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // Width is capped at 184 dp including the padding, so longer text wraps and is centred
            // within that cap.
            Text(
                "اعتبار باقی\u200cمانده شما برای ضبط صدا",
                color = DirD.surface,
                style = AppType.sm.copy(fontSize = 12.sp),
                textAlign = TextAlign.Center,
            )
        }
    }
}
