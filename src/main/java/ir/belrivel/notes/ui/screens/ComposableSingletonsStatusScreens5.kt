/*
 * Holds one reused composable lambda that draws a Chip with a fixed Persian label and a 12.dp
 * clock icon.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.Chip

internal object ComposableSingletonsStatusScreens5 {

    val `lambda-4`: @Composable () -> Unit = {
        Chip(text = "در صف ارسال", icon = AppIcons.clock, iconSize = 12.dp)
    }
}
