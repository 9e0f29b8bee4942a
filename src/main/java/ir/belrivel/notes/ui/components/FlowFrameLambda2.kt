package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

internal object FlowFrameLambda2 {

    /**
     * Passes a fixed 42 to MinutesChip. FlowFrameLambda4 uses it as its trailing slot.
     */
    val content: @Composable () -> Unit = {
        MinutesChip(42)
    }
}
