/*
 * Builds the activity's root composable. A single Toaster is kept across recompositions and made
 * available through LocalToaster to everything inside the main content.
 */
package ir.belrivel.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import ir.belrivel.notes.data.OnboardingStore
import ir.belrivel.notes.ui.components.LocalToaster
import ir.belrivel.notes.ui.components.Toaster

@Composable
fun MainActivityOnCreateContent(activity: MainActivity, store: OnboardingStore) {
    val toaster = remember { Toaster() }

    CompositionLocalProvider(LocalToaster provides toaster) {
        // The trailing () invokes whatever MainActivityContent returns, inside the provider's
        // scope so that descendants see the toaster.
        MainActivityContent(activity, store, toaster)()
    }
}
