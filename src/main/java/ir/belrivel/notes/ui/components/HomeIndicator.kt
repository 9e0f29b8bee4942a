package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Space for the system navigation bar (the home indicator) at the bottom of an edge-to-edge screen. */
@Composable
fun HomeIndicator() {
    Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))
}
