/*
 * Returns the activity's ViewModelStore each time it is invoked, serving as the store source for
 * view model lookup.
 */
package ir.belrivel.notes

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProducer8(private val activity: ComponentActivity) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
