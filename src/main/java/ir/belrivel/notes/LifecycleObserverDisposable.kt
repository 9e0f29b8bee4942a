/*
 * Ends a Compose disposable effect by unregistering a lifecycle event observer from its owner's
 * lifecycle.
 */
package ir.belrivel.notes

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer stops further lifecycle events from reaching it once the effect is
        // gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
