package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

internal object FlowFramePreviewTrailing {

    /**
     * Passes a fixed 42 to MinutesChip. FlowFramePreviewContent uses it as its trailing slot.
     */
    val content: @Composable () -> Unit = {
        MinutesChip(42)
    }
}
