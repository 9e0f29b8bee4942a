/*
 * Emits its chips as direct children of the caller's FlowRow, so wrapping and spacing come from
 * that row. The optional badge comes first, then the tag chips in list order. The selected and
 * menuOpen flags change only the chip backgrounds, never the text colors.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Chip row of a note card: an optional badge for notes made from part of a file,
 * followed by one single-line chip per tag.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.NoteCardTagsContent(
    partial: Boolean,
    selected: Boolean,
    menuOpen: Boolean,
    tags: List<String>,
) {
    // The badge uses the line2 background only when both selected and menuOpen are false. If
    // either flag is true, it switches to the surface color.
    if (partial) {
        Text(
            "بخشی از فایل",
            modifier = Modifier
                .clip(Shapes.pill)
                .background(if (!selected && !menuOpen) DirD.line2 else DirD.surface, Shapes.pill)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = DirD.ink2,
            softWrap = false,
            maxLines = 1,
            style = AppType.chip.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
        )
    }
    // An empty list emits nothing, and duplicate tags each get their own chip. Tag chips react to
    // selected but not to menuOpen. They also set an ellipsis for overflow, which the badge does
    // not.
    tags.forEach { tag ->
        Text(
            tag,
            modifier = Modifier
                .clip(Shapes.pill)
                .background(if (selected) DirD.surface else DirD.accentWeak, Shapes.pill)
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = DirD.accent,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = AppType.chip.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
        )
    }
}
