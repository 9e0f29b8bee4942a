package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

// Pieces of the note detail's head zone and sections.

/** The note's title, in reading and in edit mode alike. */
internal val NoteTitleStyle = AppType.pageTitle.copy(fontSize = 22.sp, lineHeight = 34.sp)

/** Frame of the title field while it is edited. */
internal val TitleFieldShape = RoundedCornerShape(12.dp)

/** The summary's body text, and its colour. */
internal val PaperText = AppType.body.copy(fontSize = 15.sp, lineHeight = 28.sp)
internal val SummaryInk = DirD.body

/**
 * Ends title editing: hides the keyboard and hands the trimmed draft to [onTitleChange] when it
 * is not blank and differs from [title]; otherwise the title stays as it was. Done and the focus
 * loss that follows it both land here: only the first, while still editing, commits.
 */
internal fun commitTitle(
    keyboard: SoftwareKeyboardController?,
    title: String,
    onTitleChange: ((String) -> Unit)?,
    titleEditing: MutableState<Boolean>,
    titleDraft: MutableState<String>,
) {
    if (!titleEditing.value) return
    keyboard?.hide()
    val draft = titleDraft.value.trim()
    if (draft.isNotEmpty() && draft != title) onTitleChange?.invoke(draft)
    titleEditing.value = false
}

/**
 * A tag of the note. A tap switches the tags into [editing], where each chip shows a remove mark
 * ([onRemove]); a long press opens the tag's actions ([onLongClick]). [pickerSuggestions] are the
 * tags offered by the picker beside the chips.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TagChip(
    tag: String,
    pickerSuggestions: List<String>,
    editing: MutableState<Boolean>,
    onLongClick: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        Modifier
            .clip(Shapes.pill)
            .background(DirD.surface, Shapes.pill)
            .border(1.dp, DirD.line, Shapes.pill)
            .combinedClickable(onLongClick = onLongClick) { editing.value = !editing.value }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("#$tag", color = DirD.body, style = AppType.chip, maxLines = 1, softWrap = false)
        if (editing.value) {
            Text(
                "×",
                Modifier.clip(Shapes.pill).clickable(onClick = onRemove).semantics { contentDescription = "حذف برچسب $tag" },
                color = DirD.ink3, style = AppType.chip,
            )
        }
    }
}

/** A small accent action beside a section's title (e.g. "ویرایش"). */
@Composable
internal fun SectionAction(text: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier.clip(Shapes.pill).clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(icon, 14.dp, DirD.accent)
        Text(text, color = DirD.accent, style = AppType.chip.copy(fontWeight = FontWeight.Bold))
    }
}
