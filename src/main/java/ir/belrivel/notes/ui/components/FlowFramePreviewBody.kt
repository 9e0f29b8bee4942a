/*
 * Supplies a fixed column-scoped body for a FlowFrame preview: a 64 dp rounded block filled with
 * DirD.accentWeak, a full-width primary button and two flow links, the second marked as danger.
 * Every click handler is an empty lambda, so tapping does nothing. FlowFramePreviewContent runs it
 * inside its FlowFrame content block.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ir.belrivel.notes.ui.theme.DirD

internal object FlowFramePreviewBody {

    /**
     * Children stack in call order in the caller's ColumnScope, and clip comes before background
     * so that the fill gets the rounded corners.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Box(
            Modifier
                .fillMaxWidth()
                .height(64.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(DirD.accentWeak),
        )
        AppButton(
            "ساخت یادداشت",
            Modifier.fillMaxWidth(),
            kind = BtnKind.Primary,
            onClick = {},
        )
        FlowLinks(
            listOf(
                FlowLink("انتخاب فایل دیگر", danger = false) {},
                FlowLink("انصراف", danger = true) {},
            ),
        )
    }
}
