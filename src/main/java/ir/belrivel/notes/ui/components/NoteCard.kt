/*
 * Builds one list row as a column: a title line, an optional summary, then a wrapping row of
 * label, meta text and tag content. It uses the same padding and bottom rule as the other list
 * rows, so they line up. The one [dragging] flag sets both the row shading and the chips' menu
 * state.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/**
 * A note in a list: title with its status pill, a two-line summary, then the meta line (the
 * category, or else [tag], in accent, then duration · time · date) with the part-of-file badge and
 * the tag chips. While [dragging] (lifted, or its menu open) the row is shaded.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun NoteCard(
    title: String,
    tag: String,
    modifier: Modifier = Modifier,
    summary: String = "",
    duration: String? = null,
    category: String? = null,
    time: String? = null,
    date: String = "",
    status: NoteCardStatus = NoteCardStatus.Ready,
    tags: List<String> = emptyList(),
    dragging: Boolean = false,
    partial: Boolean = false,
) {
    // Padding comes after the shading and the divider, so both cover the whole padded row and the
    // rule sits at its outer bottom edge.
    Column(
        modifier
            .fillMaxWidth()
            .background(if (dragging) DirD.line2 else Color.Transparent)
            .noteRowDivider()
            .padding(noteRowPadding),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the title only the width left after the pill, so a long title is
            // cut with an ellipsis instead of pushing the pill off the row.
            Text(title, Modifier.weight(1f), color = DirD.ink, style = AppType.noteTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            when (status) {
                // Ready adds nothing, so a finished note's title uses the full width.
                NoteCardStatus.Ready -> Unit
                NoteCardStatus.Work -> StatusPill("آماده‌سازی", PillKind.Run)
                NoteCardStatus.Fail -> StatusPill("خطا", PillKind.Bad)
            }
        }
        // A summary that is empty or only whitespace is skipped entirely, along with its 6dp top
        // gap.
        if (summary.isNotBlank()) Text(
            summary,
            Modifier.padding(top = 6.dp),
            color = DirD.ink2,
            style = AppType.snippet,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        FlowRow(
            Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // A null category falls back to [tag], so this label is always drawn.
            Text(category ?: tag, color = DirD.accent, style = AppType.chip.copy(fontWeight = FontWeight.Bold), softWrap = false, maxLines = 1)
            // A blank date counts as missing. For example, duration "3:05", time null and date ""
            // give "3:05". With all three missing the string is empty and no meta text is drawn.
            val meta = listOfNotNull(duration, time, date.ifBlank { null }).joinToString(" · ")
            if (meta.isNotEmpty()) Text(meta, color = DirD.ink3, style = AppType.chip, softWrap = false, maxLines = 1)
            // Selection is always off here, and the open-menu state follows [dragging].
            NoteCardTagsContent(partial, selected = false, menuOpen = dragging, tags = tags)
        }
    }
}
