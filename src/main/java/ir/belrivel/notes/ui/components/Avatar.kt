/*
 * Draws a 34dp circle in the weak accent colour, with an 18dp user icon in accent at its centre.
 * It takes no image or initials, so every user gets the same glyph.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD

/** The user's round avatar: the user icon on the weak accent. */
@Composable
fun Avatar(modifier: Modifier = Modifier) {
    Box(modifier.size(34.dp).background(DirD.accentWeak, CircleShape), contentAlignment = Alignment.Center) {
        AppIcon(AppIcons.user, 18.dp, DirD.accent)
    }
}
