package ir.belrivel.notes.ui

import android.provider.Settings
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Whether the OS has animations on (Animator duration scale > 0). The value
 * is remembered per context.
 */
@Composable
fun animationsEnabled(): Boolean {
	val context = LocalContext.current
	// The preview renderer always reports animations as on.
	val isPreview = LocalInspectionMode.current
	return remember(context, isPreview) {
		// A missing setting defaults to 1f, and a scale of 0 counts as off.
		isPreview ||
			Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f
	}
}

/**
 * Tracks in-progress keys across recompositions and returns the ones that
 * JUST disappeared from `inProgressIds`, keeping them in the returned set
 * for [holdMs].
 */
@Composable
fun rememberJustFinished(inProgressIds: List<String>, holdMs: Long = 1000L): Set<String> {
	var previous by remember { mutableStateOf<Set<String>?>(null) }
	var justFinished by remember { mutableStateOf(setOf<String>()) }
	LaunchedEffect(inProgressIds) {
		val prev = previous
		previous = inProgressIds.toSet()
		// The first run only records a baseline, so keys already in progress at first composition
		// are never reported as finished.
		if (prev == null) return@LaunchedEffect
		// For example, a previous set of {a, b} and a new list of [b] gives completed = {a}.
		val completed = prev - inProgressIds.toSet()
		if (completed.isEmpty()) return@LaunchedEffect
		justFinished = justFinished + completed
		delay(holdMs)
		justFinished = justFinished - completed
	}
	return justFinished
}

/**
 * Shared entrance animation for any row that just appeared: fade in
 * (alpha 0 -> 1) while sliding up from 8.dp below. [slideIn] = false skips
 * the animation entirely.
 */
@Composable
fun Modifier.arrival(key: Any, slideIn: Boolean): Modifier {
	// When slideIn is false this starts settled, so the first progress value is already 1f and
	// nothing animates.
	var settled by remember(key) { mutableStateOf(!slideIn) }
	LaunchedEffect(key) { settled = true }
	val progress by animateFloatAsState(
		targetValue = if (settled) 1f else 0f,
		animationSpec = tween(400, easing = FastOutSlowInEasing),
		label = "arrival"
	)
	val slideDistance = with(LocalDensity.current) { 8.dp.toPx() }
	// Once progress reaches 1f the graphics layer is dropped and the modifier is returned
	// unchanged.
	return if (slideIn && progress != 1f) {
		graphicsLayer {
			alpha = progress
			// For example, progress 0.25 at density 2 gives (1 - 0.25) * 16px = 12px below the
			// resting place.
			translationY = (1f - progress) * slideDistance
		}
	} else this
}

/**
 * One-shot entrance animation for an entire screen/sheet: a quick fade (plus
 * a small vertical slide when animations are on) every time the content
 * under [key] first appears. While the OS animations are off
 * ([animationsEnabled] is false) it falls back to a shorter, pure alpha fade.
 */
@Composable
fun Modifier.screenEnter(key: Any): Modifier {
	val animationsEnabled = animationsEnabled()
	// Keyed state, so a new key restarts the fade from 0.
	var arrived by remember(key) { mutableStateOf(false) }
	LaunchedEffect(key) { arrived = true }
	val progress by animateFloatAsState(
		targetValue = if (arrived) 1f else 0f,
		animationSpec = tween(if (animationsEnabled) 250 else 140, easing = LinearOutSlowInEasing),
		label = "screenEnter"
	)
	val slideDistance = with(LocalDensity.current) { 8.dp.toPx() }
	return if (progress == 1f) this else graphicsLayer {
		alpha = progress
		if (animationsEnabled) translationY = (1f - progress) * slideDistance
	}
}
