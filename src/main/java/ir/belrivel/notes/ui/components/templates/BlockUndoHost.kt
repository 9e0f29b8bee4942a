package ir.belrivel.notes.ui.components.templates

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds the undo entry currently shown by the block editor's snackbar. */
class BlockUndoHost {
    /**
     * Observable state, so the snackbar recomposes; null means nothing shown.
     */
    internal var current by mutableStateOf<UndoEntry?>(null)

    fun show(text: String, onUndo: () -> Unit) {
        // The nanoTime stamp makes two shows of the same text still carry different values.
        current = UndoEntry(text, onUndo, System.nanoTime())
    }

    fun dismiss() { current = null }
}
