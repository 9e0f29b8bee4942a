package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * Fills its box with [color] (clear by default, as under a menu) and calls [onDismiss] on a tap;
 * the tap shows no ripple.
 */
@Composable
fun Scrim(onDismiss: () -> Unit, color: Color = Color.Transparent) {
    Box(
        Modifier
            .fillMaxSize()
            .background(color)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
    )
}
