package ir.belrivel.notes.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * The app theme: Material colours taken from the DirD palette, AppType.body as the default text
 * style, and a right-to-left layout for the Persian UI.
 */
@Composable
fun AvajeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = DirD.accent, onPrimary = DirD.accentInk,
            background = DirD.bg, onBackground = DirD.ink,
            surface = DirD.surface, onSurface = DirD.ink,
            error = DirD.fail, outline = DirD.line,
        ),
    ) {
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Rtl,
            LocalTextStyle provides AppType.body,
            LocalContentColor provides DirD.ink,
            content = content,
        )
    }
}
