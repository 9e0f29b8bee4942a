package ir.belrivel.notes.ui.components.templates

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Swallows taps on the undo snackbar; a tap itself does nothing. */
internal suspend fun PointerInputScope.detectUndoTap() {
    // The empty onTap still consumes taps, so they don't fall through to content below.
    detectTapGestures(onTap = { })
}
