/*
 * Handles a failed audio extraction: capture state returns to Idle for every failure kind,
 * including Cancelled, before the fallback decision.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.util.VideoAudioException

internal class ExtractionFailed(private val model: CaptureViewModel, private val e: VideoAudioException, private val onFallback: (VideoAudioException.Kind) -> Unit) {
    operator fun invoke() {
        model._state.value = CaptureState.Idle
        // A cancelled extraction doesn't trigger the fallback.
        if (e.kind != VideoAudioException.Kind.Cancelled) onFallback(e.kind)
    }
}
