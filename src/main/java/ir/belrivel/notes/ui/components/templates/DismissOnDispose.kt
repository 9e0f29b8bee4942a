package ir.belrivel.notes.ui.components.templates

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Dismisses the undo snackbar when the editor leaves the composition. */
@Composable
fun BlockUndoHost.DismissOnDispose() {
    // Keyed on the host, so swapping hosts also dismisses the previous host's entry.
    DisposableEffect(this) { onDispose { dismiss() } }
}
