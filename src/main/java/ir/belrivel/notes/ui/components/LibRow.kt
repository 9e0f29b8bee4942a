/*
 * Draws one library entry as a bordered row in the card shape. A weighted column holds the title
 * and a meta line, followed by a status pill chosen from the note status. Ready notes show no
 * pill.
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * A compact row of the library list: title, then type and duration; a note still in work or
 * failed shows its state pill at the end.
 */
@Composable
fun LibRow(title: String, meta: String, duration: String, status: NoteCardStatus = NoteCardStatus.Ready) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(DirD.surface, Shapes.card)
            .border(1.dp, DirD.line, Shapes.card)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the column the width left over after the pill, so the pill keeps its
        // full size at the end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The title is kept to one line and is ellipsized when it is too long.
            Text(title, color = DirD.ink, style = AppType.noteTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Meta and duration are joined by a middle dot: for example, "Voice" and "3:20" give
            // "Voice · 3:20".
            Text("$meta · $duration", color = DirD.ink2, style = AppType.xs)
        }
        when (status) {
            // A ready note adds no pill, so the text column spans the whole row.
            NoteCardStatus.Ready -> Unit
            NoteCardStatus.Work -> StatusPill("در حال آماده‌سازی", PillKind.Run)
            NoteCardStatus.Fail -> StatusPill("ناموفق", PillKind.Bad)
        }
    }
}
