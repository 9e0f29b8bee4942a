/*
 * Returns capture state to Idle, then runs the audio-too-large callback.
 */
package ir.belrivel.notes.ui.capture

internal class ResetStateAndNotify(private val model: CaptureViewModel, private val onAudioTooLarge: () -> Unit) {
    operator fun invoke() {
        model._state.value = CaptureState.Idle
        onAudioTooLarge()
    }
}
