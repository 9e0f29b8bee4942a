/*
 * Stacks a section title above caller-supplied content in a full-width column.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD

/** A titled block of a note: the [title] over its [content]. */
@Composable
fun Section(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Dimens.gap8 separates the title from the first child. The same gap also falls between the
    // content's own children, because they share this column.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Dimens.gap8)) {
        Text(title, color = DirD.ink, style = AppType.md)
        // The content runs in ColumnScope, so its items become direct children of this column.
        content()
    }
}
