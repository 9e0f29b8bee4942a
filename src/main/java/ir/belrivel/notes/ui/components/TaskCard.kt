/*
 * Draws one task entry as a bordered card, with a checkbox beside a two-line block of text.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * A task card of the tasks list: checkbox, [name] (struck through when [done]) and the note it
 * came [from], followed by its [deadline] when there is one.
 */
@Composable
fun TaskCard(name: String, from: String, deadline: String? = null, done: Boolean = false) {
    // Top alignment keeps the checkbox level with the first line of the name when the name wraps.
    // The 1dp top padding on the checkbox nudges it onto that line.
    Row(
        Modifier
            .fillMaxWidth()
            .background(DirD.surface, Shapes.card)
            .border(1.dp, DirD.line, Shapes.card)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TaskCheckbox(done, 18.dp, null, Modifier.padding(top = 1.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // done changes only the colour and the text style. The name itself is shown unchanged.
            Text(name, color = if (done) DirD.ink3 else DirD.ink, style = if (done) AppType.taskDone else AppType.task)
            // With a deadline the second line reads "source · deadline", e.g. "Meeting · Friday".
            // Without one it shows only the source note.
            Text(if (deadline != null) "$from · $deadline" else from, color = DirD.ink2, style = AppType.xs)
        }
    }
}
