/*
 * Shows one short-lived toast at the top of the screen, below the status bar. Toaster.show
 * replaces the current message in snapshot state. ToastHost reads that message and starts a timer
 * keyed on its id, which clears it after TOAST_MS. It also animates the bubble in and out. A newer
 * show changes the key, which cancels the older timer, so each toast gets its full time on screen.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import kotlinx.coroutines.delay
import androidx.compose.runtime.LaunchedEffect

/** Holds the toast currently shown, if any. */
class Toaster {
  internal var current by mutableStateOf<ToastMsg?>(null)
  /**
   * System.nanoTime gives each call a new id, so showing the same text twice still restarts the
   * timer instead of ending on the earlier deadline.
   */
  fun show(text: String, tick: Boolean = true) { current = ToastMsg(text, tick, System.nanoTime()) }
}

/**
 * Time a toast stays visible, in milliseconds, before it is cleared; the exit animation runs after
 * this.
 */
private const val TOAST_MS = 2_200L

/**
 * Reading LocalToaster with no provider above it throws.
 */
val LocalToaster = staticCompositionLocalOf<Toaster> { error("LocalToaster not provided") }

private val ToastBg = Color(0xFF273248)

@Composable
fun ToastHost(toaster: Toaster) {
    val msg = toaster.current
    // When the id changes, the running effect is cancelled and a fresh wait begins. A null key
    // runs the effect, which returns at once.
    LaunchedEffect(msg?.id) {
        if (msg == null) return@LaunchedEffect
        delay(TOAST_MS)
        // Only dismiss if the same toast is still showing.
        if (toaster.current?.id == msg.id) toaster.current = null
    }
    // Keeps the last toast so it can still be drawn while animating out.
    val last = remember { arrayOfNulls<ToastMsg>(1) }
    // This slot is a plain array, not snapshot state, so writing it during composition does not
    // trigger another recomposition.
    if (msg != null) last[0] = msg

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        val density = LocalDensity.current
        // Slide offset in pixels. The negative value in the lambdas below makes the bubble enter
        // from, and leave toward, 8dp above its resting place.
        val slide = with(density) { 8.dp.roundToPx() }
        AnimatedVisibility(
            visible = msg != null,
            enter = fadeIn(tween(250, easing = FastOutSlowInEasing)) +
                slideInVertically(tween(250, easing = FastOutSlowInEasing)) { -slide },
            exit = fadeOut(tween(350, easing = FastOutSlowInEasing)) +
                slideOutVertically(tween(350, easing = FastOutSlowInEasing)) { -slide },
        ) {
            // During the exit animation msg is already null, so the last toast is drawn instead;
            // with neither, nothing is drawn.
            val toast = msg ?: last[0] ?: return@AnimatedVisibility
            // Tick toasts use a pill; other messages get a rounded card capped at 320dp.
            val bubble = if (toast.tick) CircleShape else RoundedCornerShape(18.dp)
            Row(
                modifier = Modifier
                    .then(if (!toast.tick) Modifier.widthIn(max = 320.dp) else Modifier)
                    .clip(bubble)
                    .background(ToastBg)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (toast.tick) AppIcon(AppIcons.check, 14.dp, Color.White)
                // Tick toasts stay on one unwrapped line. Other messages wrap to at most two
                // centered lines.
                Text(
                    text = toast.text,
                    style = AppType.xs,
                    color = Color.White,
                    textAlign = if (toast.tick) TextAlign.Unspecified else TextAlign.Center,
                    maxLines = if (toast.tick) 1 else 2,
                    softWrap = !toast.tick,
                )
            }
        }
    }
}
