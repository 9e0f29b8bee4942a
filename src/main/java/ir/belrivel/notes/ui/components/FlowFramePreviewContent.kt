/*
 * Renders a fixed FlowFrame preview at step 2 of 4, with a back action that does nothing.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

internal object FlowFramePreviewContent {

    val content: @Composable () -> Unit = {
        FlowFrame(
            step = 2,
            steps = 4,
            title = "بازبینی فایل",
            onBack = {},
            trailing = FlowFramePreviewTrailing.content,
        ) {
            // The frame's ColumnScope receiver is passed on as this.
            FlowFramePreviewBody.content(this)
        }
    }
}
