/*
 * Holds one reused composable lambda that draws the app title text in DirD.ink with the
 * AppType.appTitle style.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

internal object ComposableSingletonsStatusScreens1 {

    val `lambda-1`: @Composable () -> Unit = {
        Text(text = "یادداشت\u200cها", color = DirD.ink, style = AppType.appTitle)
    }
}
