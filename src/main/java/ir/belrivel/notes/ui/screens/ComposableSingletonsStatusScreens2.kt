/*
 * Holds one reused composable lambda that draws FailedScreen without arguments.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable

internal object ComposableSingletonsStatusScreens2 {

    val `lambda-10`: @Composable () -> Unit = {
        FailedScreen()
    }
}
