/*
 * Draws a guided-tour overlay that dims the screen, cuts a padded capsule-shaped hole over a
 * target rectangle given in root coordinates, and shows a card with the step's title, body,
 * confirm button and skip label. The hole and the card position are recomputed from targetBounds
 * on each recomposition, and they animate over 280 ms when animationsEnabled() returns true,
 * otherwise they jump. Taps inside the hole call onTargetTap, the confirm button calls onConfirm,
 * and the skip label and the system back action both call onSkip. The card's measured height feeds
 * back into its placement, so the first frame places it as if its height were zero.
 */
package ir.belrivel.notes.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.animateRectAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.animationsEnabled
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

import kotlin.math.roundToInt

/**
 * A fixed step whose text does not depend on where it falls in the tour.
 */
val SpeakerTourSeekStep =
    SpeakerTourStep(
        title = "پرش در صدا",
        body = "روی هر نوبت بزنید تا پخش صدا به همان لحظه برود.",
        confirm = "متوجه شدم",
    )

/**
 * Only the confirm label depends on isLast: the last step shows the same label as
 * SpeakerTourSeekStep, and earlier steps show a different one.
 */
fun speakerTourRenameStep(isLast: Boolean): SpeakerTourStep = SpeakerTourStep(
    title = "نام‌گذاری گوینده\u200cها",
    body = "روی برچسب گوینده بزنید و نامش را عوض کنید، مثلا «من». روی همه نوبت\u200cهای همان گوینده اعمال می\u200cشود.",
    confirm = if (isLast) "متوجه شدم" else "بعدی",
)

@Composable
fun MultiSpeakerTourOverlay(
    targetBounds: Rect,
    step: SpeakerTourStep,
    onTargetTap: () -> Unit,
    onConfirm: () -> Unit,
    onSkip: () -> Unit,
) {
    val density = LocalDensity.current
    // Holds the overlay's own top-left in root coordinates, written after layout by
    // onGloballyPositioned. Until the first layout it stays zero, so the hole assumes the overlay
    // starts at the root origin.
    var rootOffset by remember { mutableStateOf(Offset.Zero) }
    val padPx = with(density) { 6.dp.toPx() }
    // Converts root-space bounds to overlay-local space and grows them by the padding on every
    // side. For example, left 100 with rootOffset.x 0 and 6 dp at density 2 (12 px) gives a hole
    // left edge of 88.
    val targetHole = Rect(
        left = targetBounds.left - rootOffset.x - padPx,
        top = targetBounds.top - rootOffset.y - padPx,
        right = targetBounds.right - rootOffset.x + padPx,
        bottom = targetBounds.bottom - rootOffset.y + padPx,
    )
    val motionEnabled = animationsEnabled()
    val animatedHole by animateRectAsState(
        targetValue = targetHole,
        animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
        label = "tourHole",
    )
    // With motion off, the unanimated rectangle is used directly, so the hole snaps to a new
    // target.
    val hole = if (motionEnabled) animatedHole else targetHole

    // Back acts as skip rather than leaving the screen underneath.
    BackHandler(onBack = onSkip)

    BoxWithConstraints(
        modifier =
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    rootOffset = coordinates.boundsInRoot().topLeft
                }.pointerInput(targetHole) {
                    // The detector is keyed on targetHole, so it restarts with fresh bounds
                    // whenever the target moves. The hit test uses the final rectangle, not the
                    // animated one, so taps during the 280 ms slide are checked against where the
                    // hole is heading.
                    detectTapGestures { tap ->
                        if (targetHole.contains(tap)) onTargetTap()
                    }
                },
        propagateMinConstraints = false,
    ) {
        // The card placement below uses this as the bottom limit.
        val maxHeightPx = constraints.maxHeight.toFloat()
        // Dim the whole screen and punch out a rounded hole over the target.
        Canvas(
            modifier =
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
        ) {
            // Drawn in an offscreen layer, so the Clear blend erases only this dim fill and the
            // content below shows through the hole.
            drawRect(Color(0xB31F1B2E))
            // A radius of half the height rounds the short sides fully, giving a capsule whenever
            // the hole is wider than it is tall.
            drawRoundRect(
                color = Color.Transparent,
                topLeft = hole.topLeft,
                size = hole.size,
                cornerRadius = CornerRadius(hole.height / 2f, hole.height / 2f),
                blendMode = BlendMode.Clear,
            )
        }

        // This value is zero until onSizeChanged reports the card's real height, after which
        // placement is recomputed.
        var cardHeight by remember { mutableStateOf(0) }
        val gap = with(density) { 12.dp.toPx() }
        // Place the card below the target when it fits, else above it, else below anyway.
        val belowTop = targetHole.bottom + gap
        val aboveTop = targetHole.top - gap - cardHeight
        val targetY =
            when {
                // Example with maxHeightPx 2000, gap 24, cardHeight 300, hole top 1700 and bottom
                // 1800: belowTop is 1824 and 1824 + 300 exceeds 2000, while aboveTop is 1376,
                // which is at least 0, so the card goes above.
                belowTop + cardHeight <= maxHeightPx -> belowTop
                aboveTop >= 0f -> aboveTop
                else -> belowTop
            }
        val animatedCardY by animateIntAsState(
            targetValue = targetY.roundToInt().coerceAtLeast(0),
            animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
            label = "tourCardY",
        )
        // Clamping to zero keeps the card from starting above the overlay's top edge, but the
        // final below-anyway case can still extend past the bottom.
        val cardY = if (motionEnabled) animatedCardY else targetY.roundToInt().coerceAtLeast(0)
        // onSizeChanged sits after the horizontal padding and before the inner 16 dp padding, so
        // the measured height includes that inner padding.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .absoluteOffset { IntOffset(0, cardY) }
                    .padding(horizontal = 20.dp)
                    .onSizeChanged { cardHeight = it.height }
                    .clip(Shapes.lg)
                    .background(DirD.surface, Shapes.lg)
                    .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = step.title, color = DirD.ink, style = AppType.md)
            Text(
                text = step.body,
                color = DirD.ink2,
                style = AppType.body.copy(fontSize = 14.sp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The confirm action is only reachable through this pill, and the card text itself
                // is not clickable.
                Box(
                    modifier =
                        Modifier
                            .clip(Shapes.pill)
                            .background(DirD.accent, Shapes.pill)
                            .clickable(onClick = onConfirm)
                            .padding(horizontal = 18.dp, vertical = 8.dp),
                ) {
                    Text(
                        text = step.confirm,
                        color = DirD.accentInk,
                        style = AppType.chip.copy(fontSize = 14.sp),
                    )
                }
                // This label is fixed and, unlike the confirm label, does not come from the step.
                Text(
                    text = "رد کردن",
                    color = DirD.ink3,
                    style = AppType.chip.copy(fontSize = 14.sp),
                    modifier =
                        Modifier
                            .clip(Shapes.pill)
                            .clickable(onClick = onSkip)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                )
            }
        }
    }
}
