/*
 * Supplies the heading content for the list of note sections: a bold one-line title, followed by a
 * smaller, lighter line in a second ink colour.
 */
package ir.belrivel.notes.ui.components.templates

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/** Title row above the template form's list of note sections. */
object TemplateFormHeader {
    @JvmField
    val sectionsHeader: @Composable FlowRowScope.() -> Unit = {
        Text(
            text = "\u0628\u062E\u0634\u200C\u0647\u0627\u06CC \u06CC\u0627\u062F\u062F\u0627\u0634\u062A",
            style = AppType.sm.copy(fontSize = 13.5.sp, fontWeight = FontWeight.Bold),
            color = DirD.ink,
            softWrap = false,
            maxLines = 1,
        )
        Text(
            text = "\u0628\u0647 \u0647\u0645\u06CC\u0646 \u062A\u0631\u062A\u06CC\u0628 \u062F\u0631 \u06CC\u0627\u062F\u062F\u0627\u0634\u062A \u0645\u06CC\u200C\u0622\u06CC\u0646\u062F",
            modifier = Modifier.align(Alignment.CenterVertically),
            style = AppType.xs.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal),
            color = DirD.ink2
        )
    }
}
