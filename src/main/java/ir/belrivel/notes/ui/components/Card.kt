/*
 * Draws the app's plain content card, a full-width column with the card shape's surface fill and
 * line border around its content.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/** A full-width surface card with the line border, its [content] padded and spaced by gap10. */
@Composable
fun Card(content: @Composable ColumnScope.() -> Unit) {
    // Background and border come before padding, so they cover the padded area and the content
    // sits Dimens.gap inside the border. There is no modifier parameter, so callers cannot resize
    // or reshape the card.
    Column(
        Modifier
            .fillMaxWidth()
            .background(DirD.surface, Shapes.card)
            .border(1.dp, DirD.line, Shapes.card)
            .padding(Dimens.gap),
        verticalArrangement = Arrangement.spacedBy(Dimens.gap10),
        content = content,
    )
}
