package ir.belrivel.notes.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import ir.belrivel.notes.data.Note
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

/**
 * One-shot speaker-labeling introduction: after a short pause, smoothly scroll to the transcript
 * section if its position is known, then advance [tourStep] and report the tour as shown.
 */
internal suspend fun runSpeakerTour(
    speakerTourEnabled: Boolean,
    conversationNote: Note?,
    onSpeakerTourShown: () -> Unit,
    tourStep: MutableState<Int>,
    transcriptSectionTop: MutableState<Float?>,
    scroll: ScrollState,
) {
    // Runs only when the tour is enabled, a conversation note exists, and tourStep is still 0.
    // Setting the step to 1 below keeps it from running again.
    if (!speakerTourEnabled || conversationNote == null || tourStep.value != 0) return
    // Pauses 600 ms before reading transcriptSectionTop, so a position reported during the pause
    // is used.
    delay(600)
    val top = transcriptSectionTop.value
    // With no known position the scroll is skipped, but the tour still advances and is reported.
    if (top != null) {
        scroll.animateScrollTo(
            value = top.roundToInt(),
            animationSpec = tween(
                durationMillis = 800,
                easing = FastOutSlowInEasing,
            ),
        )
    }
    tourStep.value = 1
    onSpeakerTourShown()
}
