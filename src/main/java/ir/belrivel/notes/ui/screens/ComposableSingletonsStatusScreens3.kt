/*
 * Holds one reused composable lambda that draws Avatar with its default arguments.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.components.Avatar

internal object ComposableSingletonsStatusScreens3 {

    val `lambda-2`: @Composable () -> Unit = {
        Avatar()
    }
}
