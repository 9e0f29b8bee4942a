/*
 * Shows a link as a single ellipsized line in the snippet style, at a slightly smaller size.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

@Composable
internal fun LinkLabel(link: String)
{
    // The link is shown as plain text, with no click handling.
    Text(
        link,
        color = DirD.ink,
        style = AppType.snippet.copy(fontSize = 11.5.sp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
