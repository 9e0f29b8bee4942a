package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Space for the system status bar at the top of an edge-to-edge screen. */
@Composable
fun StatusBar() {
    Spacer(Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
}
