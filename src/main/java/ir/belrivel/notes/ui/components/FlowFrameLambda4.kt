package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

internal object FlowFrameLambda4 {

    val content: @Composable () -> Unit = {
        FlowFrame(
            stepIndex = 2,
            total = 4,
            title = "بازبینی فایل",
            onClose = {},
            stepState = FlowFrameLambda2.content,
        ) {
            // The stored lambda has a receiver, so this passes the ColumnScope explicitly.
            FlowFrameLambda3.content(this)
        }
    }
}
