/*
 * Resets the capture state to Idle before running the error callback.
 */
package ir.belrivel.notes.ui.capture

internal class BeginImportOnError(private val model: CaptureViewModel, private val onError: () -> Unit) {
    operator fun invoke() {
        model._state.value = CaptureState.Idle
        onError()
    }
}
