/*
 * Lays out a section heading row with an optional label at the trailing end.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/** A section heading with an optional accent [action] label («همه») at the far end. */
@Composable
fun SectionHead(title: String, action: String? = null) {
    // SpaceBetween pins the title to the start and the action to the end. With no action, the
    // title alone sits at the start.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = DirD.ink, style = AppType.md)
        // The action is only styled text, with no click handler here.
        if (action != null) Text(action, color = DirD.accent, style = AppType.sm)
    }
}
