/*
 * Returns the activity's default ViewModelProvider.Factory each time it is invoked, serving as the
 * factory source for creating view models.
 */
package ir.belrivel.notes

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

internal class ViewModelFactoryProducer1(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
