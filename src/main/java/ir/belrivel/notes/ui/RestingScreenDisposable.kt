/*
 * Sends false to the callback when its disposable effect leaves composition.
 */
package ir.belrivel.notes.ui

import androidx.compose.runtime.DisposableEffectResult

class RestingScreenDisposable (val onRestingScreenChanged: (Boolean) -> Unit) : DisposableEffectResult {
	override fun dispose() {
		onRestingScreenChanged(false)
	}
}
