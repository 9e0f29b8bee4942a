/*
 * Holds one reused composable lambda that draws OfflineScreen without arguments.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable

internal object ComposableSingletonsStatusScreens10 {

    val `lambda-9`: @Composable () -> Unit = {
        OfflineScreen()
    }
}
