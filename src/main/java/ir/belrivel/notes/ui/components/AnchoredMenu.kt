package ir.belrivel.notes.ui.components

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import kotlin.math.max

private val MenuShadowInk = Color(0x66142546)

/**
 * A shadowed popup placed at [offset] and clamped inside the window.
 *
 * When [fabTop] is given (a Y coordinate in the window), the menu's bottom is
 * kept just above that point.
 */
@Composable
internal fun AnchoredMenu(
    offset: Offset?,
    onDismiss: () -> Unit,
    fabTop: Float? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A null offset means no menu is open, so nothing is shown and no popup is created.
    val anchor = offset ?: return
    val density = LocalDensity.current
    var menuSize by remember { mutableStateOf(IntSize.Zero) }
    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    val edge = with(density) { 8.dp.toPx() }

    val navBar = WindowInsets.navigationBars.getBottom(density)
    // Anchor and fabTop arrive in root coordinates, while the popup box starts below the status
    // bar, so this height is subtracted from every incoming Y.
    val topPad = WindowInsets.statusBars.getTop(density)
    // Focusable popup; back press and outside taps keep their default behaviour.
    Popup(
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Menus are always laid out right-to-left.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // Full-window box holding the scrim and the menu.
            Box(Modifier
                .fillMaxSize()
                .onGloballyPositioned { boxSize = it.size }) {
                Scrim(onDismiss = onDismiss)
                // Keep/clamp the menu inside the box.
                val maxX = max(edge, boxSize.width - menuSize.width - edge)
                val maxY = if (fabTop != null) {
                    // Pin the menu's bottom just above fabTop.
                    max(edge, fabTop - topPad - menuSize.height - edge)
                } else {
                    // The navigation-bar height is subtracted so the menu's bottom stays above it.
                    max(edge, boxSize.height - menuSize.height - edge - navBar)
                }
                val x = anchor.x.coerceIn(edge, maxX)
                // For example, with a press at Y 900, a status bar of 60 and a maxY of 700, the
                // result is clamped to 700.
                val y = (anchor.y - topPad).coerceIn(edge, maxY)

                // Only animate in once both sizes are measured (they are zero on the
                // first frame).
                val visible = menuSize != IntSize.Zero && boxSize != IntSize.Zero
                // The value runs from 0 to 1 over 250 ms and stays at 0 until both sizes are
                // known.
                val enter by animateFloatAsState(
                    targetValue = if (visible) 1f else 0f,
                    animationSpec = tween(250, easing = LinearOutSlowInEasing),
                    label = "menuEnter",
                )
                Column(
                    modifier = Modifier
                        .align(AbsoluteAlignment.TopLeft)
                        .absoluteOffset { IntOffset(x.toInt(), y.toInt()) }
                        .graphicsLayer {
                            // Zoom + fade in from the anchor point.
                            alpha = enter
                            // The menu grows from 97% to full size as enter goes from 0 to 1.
                            scaleX = 0.97f + 0.03f * enter
                            scaleY = 0.97f + 0.03f * enter
                            // The origin is the press point as a fraction of the menu. For
                            // example, an anchor X of 500 with the menu clamped to x 400 and a
                            // width of 200 gives 0.5. The zero-size check avoids dividing by zero.
                            transformOrigin =
                                if (menuSize == IntSize.Zero) TransformOrigin.Center else
                                    TransformOrigin(
                                        ((anchor.x - x) / menuSize.width).coerceIn(0f, 1f),
                                        ((anchor.y - topPad - y) / menuSize.height).coerceIn(0f, 1f),
                                    )
                        }
                        .width(IntrinsicSize.Max)
                        .widthIn(min = 150.dp, max = 260.dp)
                        .menuShadow(Shapes.md)
                        .clip(Shapes.md)
                        .background(DirD.surface, Shapes.md)
                        .border(1.dp, DirD.line, Shapes.md)
                        .padding(6.dp)
                        .onGloballyPositioned { menuSize = it.size },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = content,
                )
            }
        }
    }
}

/** Press scale plus gestures for a row: a long press reports the press point
 *  (in root coordinates) to [onOpen] for a context menu, while a quick tap runs
 *  [onTap]. */
internal fun Modifier.longPressMenu(
    key: Any?,
    onOpen: (Offset) -> Unit,
    onTap: () -> Unit,
): Modifier = composed {
    // The row's top-left in root coordinates, so a local press point can be
    // reported in the same space the menu is placed in.
    val origin = remember(key) { mutableStateOf(Offset.Zero) }
    // Keying on key resets the press state when the row shows a different item.
    val pressed = remember(key) { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    val scale by animateFloatAsState(
        targetValue = if (pressed.value) 0.98f else 1f,
        animationSpec = tween(140, easing = LinearOutSlowInEasing),
        label = "rowPress",
    )
    onGloballyPositioned { origin.value = it.positionInRoot() }
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .pointerInput(key) {
            awaitEachGesture {
                // The gesture starts even if a child already consumed the down event.
                val down = awaitFirstDown(requireUnconsumed = false)
                pressed.value = true
                // Wait for the release, up to the long-press timeout.
                var finished = false
                // This returns null both on timeout and when the gesture is cancelled. The
                // finished flag tells the two apart.
                val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                    waitForUpOrCancellation().also { finished = true }
                }
                // The press scale is cleared before either branch runs, so the row springs back as
                // the menu opens.
                pressed.value = false
                when {
                    !finished -> {
                        // The timeout fired while the finger was still down.
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onOpen(origin.value + down.position)
                        // Swallow the rest of this gesture so its release is no tap.
                        do {
                            val event = awaitPointerEvent()
                            event.changes.forEach { it.consume() }
                        } while (event.changes.any { it.pressed })
                    }
                    up != null -> {
                        // The squared distance is compared with the squared slop, which avoids a
                        // square root. For example, a slop of 8 px allows a squared distance of up
                        // to 64.
                        val total =
                            (up.position.x - down.position.x).let { it * it } +
                                (up.position.y - down.position.y).let { it * it }
                        // Only a release near the press point counts as a tap.
                        if (total <= viewConfiguration.touchSlop * viewConfiguration.touchSlop) {
                            // Consuming the release keeps parent handlers from treating it as
                            // their own click.
                            up.consume()
                            onTap()
                        }
                    }
                }
            }
        }
}

/** Shadow for context menus, with the same tint for ambient and spot light. */
internal fun Modifier.menuShadow(shape: Shape): Modifier =
    this.shadow(elevation = 14.dp, shape = shape, clip = false,
        ambientColor = MenuShadowInk, spotColor = MenuShadowInk)
