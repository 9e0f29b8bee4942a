package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

internal object FlowFrameLambda4 {

    val content: @Composable () -> Unit = {
        FlowFrame(
            step = 2,
            steps = 4,
            title = "بازبینی فایل",
            onBack = {},
            trailing = FlowFrameLambda2.content,
        ) {
            // The stored lambda has a receiver, so this passes the ColumnScope explicitly.
            FlowFrameLambda3.content(this)
        }
    }
}
