/*
 * Draws a placeholder note list while notes load. NoteListSkeleton holds one infinite transition
 * and creates one alpha animation per card. It passes that alpha to NoteCardSkeleton, which lays
 * out a title bar, two body lines and two short metadata bars through Bar and FixedBar. Every bar
 * in a card gets the same alpha, so each card fades as one block. The per-card animations are
 * created even when animations are off; only their values go unused.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.animationsEnabled
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.DirD

/**
 * One fade in one direction lasts 1600 ms, and with RepeatMode.Reverse a full bright, dim, bright
 * cycle takes 3200 ms.
 */
private const val PULSE_MS = 1600
/**
 * Delays each card's first pulse by its index, so card 3 starts 3 × 80 = 240 ms after card 0 and
 * the fade ripples down the list.
 */
private const val STAGGER_MS = 80

// Loading placeholder for the note list. Each card pulses its alpha, staggered
// by index; with animations disabled the cards stay at a fixed alpha.
@Composable
fun NoteListSkeleton(
    modifier: Modifier = Modifier,
    count: Int = 4,
) {
    // Chooses whether cards take the animated alpha or the fixed 0.75 value below.
    val pulse = animationsEnabled()
    val infinite = rememberInfiniteTransition(label = "skeleton")
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 8.dp, end = 8.dp, top = 4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A count of zero or less draws no cards. Each index gets its own animation so that it can
        // carry its own start offset.
        repeat(count) { idx ->
            val a by infinite.animateFloat(
                initialValue = 1f,
                targetValue = 0.45f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = PULSE_MS, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse,
                    initialStartOffset = StartOffset(idx * STAGGER_MS),
                ),
                label = "skeletonPulse$idx",
            )
            // The fixed 0.75 lies inside the pulse range of 1 down to 0.45.
            NoteCardSkeleton(alpha = if (pulse) a else 0.75f)
        }
    }
}

@Composable
private fun NoteCardSkeleton(alpha: Float) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .noteRowDivider()
            .padding(noteRowPadding),
        horizontalAlignment = Alignment.Start,
    ) {
        // The fraction is of the available row width, so on a 300 dp row this title bar is 120 dp
        // wide.
        Bar(fraction = 0.4f, height = 14.dp, alpha = alpha)
        Column(
            modifier = Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Bar(fraction = 1f, height = 10.dp, alpha = alpha)
            Bar(fraction = 0.75f, height = 10.dp, alpha = alpha)
        }
        Row(
            modifier = Modifier.padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            FixedBar(width = 48.dp, height = 8.dp, alpha = alpha)
            FixedBar(width = 64.dp, height = 8.dp, alpha = alpha)
        }
    }
}

/**
 * Its width follows the parent, unlike FixedBar, whose width stays the same on any screen.
 */
@Composable
private fun Bar(fraction: Float, height: Dp, alpha: Float) {
    // The 999 dp corner radius is well over half of any bar height used here, so both ends are
    // fully round. Alpha comes before background, so the fill is faded too.
    Box(
        modifier = Modifier
            .fillMaxWidth(fraction)
            .height(height)
            .alpha(alpha)
            .background(DirD.surface2, RoundedCornerShape(999.dp)),
    )
}

@Composable
private fun FixedBar(width: Dp, height: Dp, alpha: Float) {
    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .alpha(alpha)
            .background(DirD.surface2, RoundedCornerShape(999.dp)),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFF09090B)
@Composable
private fun NoteListSkeletonPreview() {
    AvajeTheme {
        NoteListSkeleton(count = 3)
    }
}
