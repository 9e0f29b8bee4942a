/*
 * Shows a two-step sheet for putting notes into a collection. Step 0 lists three actions:
 * recording, importing, or switching to step 1. Step 1 is a scrollable multi-select of
 * candidateNotes that hands the chosen ids to onAddExisting. The step counter and the selected id
 * list are remembered state that lives across both steps. Every callback that ends the sheet goes
 * through the close function supplied by AppSheet instead of being called directly.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa
import ir.belrivel.notes.util.jalaliDayMonth

/**
 * Three-option sheet for adding notes into a collection: record, import, or
 * pick from existing notes (a second multi-select step). The record option is
 * marked as recommended.
 */
@Composable
fun CollectionAddNotesSheet(
    candidateNotes: List<Note>,
    onRecord: () -> Unit,
    onImport: () -> Unit,
    onAddExisting: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Holds the ids of the notes that are ticked, in the order they were clicked. It sits outside
    // the step branches, so going back to step 0 and returning keeps earlier picks.
    val selected = remember { mutableStateListOf<String>() }
    // 0 shows the option list and 1 shows the note picker; no other value is set anywhere here.
    var step by remember { mutableStateOf(0) }
    AppSheet(onDismiss = onDismiss) { close ->
        if (step == 0) SheetHeader(title = "افزودن یادداشت", onClose = { close(onDismiss) })
        // Spacing is 8.dp between the option rows and 10.dp between the picker's back row, list
        // and button.
        Column(verticalArrangement = Arrangement.spacedBy(if (step == 0) 8.dp else 10.dp)) {
            if (step == 0) {
                OptionRow(
                    title = "ضبط صدا",
                    onClick = { close(onRecord) },
                    icon = AppIcons.mic,
                    subtitle = "با میکروفن و ادامه",
                    tone = OptionTone.Recommended,
                ) { AppIcon(AppIcons.chevronR, 16.dp, DirD.ink3) }
                OptionRow(
                    title = "وارد کردن فایل",
                    onClick = { close(onImport) },
                    icon = AppIcons.import,
                    subtitle = "صوت یا ویدیو",
                ) { AppIcon(AppIcons.chevronR, 16.dp, DirD.ink3) }
                // Unlike the other two options, this one does not go through close; it only flips
                // step, so the sheet stays open for the picker.
                OptionRow(
                    title = "انتخاب از یادداشت‌های من",
                    onClick = { step = 1 },
                    icon = AppIcons.copy,
                ) { AppIcon(AppIcons.chevronR, 16.dp, DirD.ink3) }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // Goes back to the options without clearing selected.
                    CircleIconButton(AppIcons.chevronR, size = 33.dp, iconSize = 16.dp, onClick = { step = 0 })
                    Text("انتخاب از یادداشت‌های من", style = AppType.md.copy(fontSize = 12.sp), color = DirD.ink)
                }
                // When there are no candidates, only this message is shown and the add button is
                // not drawn at all.
                if (candidateNotes.isEmpty()) {
                    Text("یادداشت دیگری برای افزودن نیست.", style = AppType.snippet.copy(fontSize = 14.sp), color = DirD.ink3)
                } else {
                    // Caps the list at 320.dp tall; longer lists scroll inside it while the button
                    // below stays in view.
                    Column(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (n in candidateNotes) {
                            val id = n.id
                            // Reading the snapshot list here means a toggle triggers
                            // recomposition, which redraws the row's fill, border and checkmark.
                            val on = id in selected
                            // The clip comes before clickable so the press feedback stays inside
                            // the card shape. A tap removes the id if it is present and adds it
                            // otherwise, so each id appears at most once.
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .clip(Shapes.card)
                                    .clickable(onClick = { if (on) selected.remove(id) else selected.add(id) })
                                    .background(if (on) DirD.accentWeak else DirD.surface, Shapes.card)
                                    .border(1.dp, if (on) DirD.aline else DirD.line, Shapes.card)
                                    .padding(horizontal = 14.dp, vertical = 13.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Round checkbox: accent fill with a check when
                                // selected, a plain ring otherwise.
                                Box(
                                    modifier = Modifier.size(24.dp)
                                        .clip(RoundedCornerShape(50))
                                        .background(if (on) DirD.accent else Color.Transparent, RoundedCornerShape(50))
                                        .border(2.dp, if (on) DirD.accent else DirD.line, RoundedCornerShape(50)),
                                    contentAlignment = Alignment.Center,
                                ) { if (on) AppIcon(AppIcons.check, 14.dp, DirD.accentInk) }
                                // Title, then category label and date on one line.
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    // A blank or whitespace-only title falls back to a placeholder
                                    // label so the row never renders empty.
                                    Text(
                                        n.title.ifBlank { "بدون عنوان" },
                                        style = AppType.noteTitle, color = DirD.ink,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                                        // The category label is drawn only when categoryLabel is
                                        // non-null; otherwise the date stands alone.
                                        n.categoryLabel?.let {
                                            Text(it, style = AppType.snippet.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold), color = DirD.accent)
                                        }
                                        Text(jalaliDayMonth(n.createdAt), style = AppType.snippet.copy(fontSize = 12.sp), color = DirD.ink3)
                                    }
                                }
                            }
                        }
                    }
                    // With nothing selected, the button is a disabled ghost with a plain label.
                    // Once notes are picked it turns primary and shows the count through fa, so
                    // three picks give a label that includes three. toList passes a plain copy of
                    // the ids, in click order, rather than the live state list.
                    AppButton(
                        text = if (selected.isEmpty()) "افزودن" else "افزودن ${fa(selected.size)} یادداشت",
                        kind = if (selected.isEmpty()) BtnKind.Ghost else BtnKind.Primary,
                        enabled = selected.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { close { onAddExisting(selected.toList()) } },
                    )
                }
            }
        }
    }
}
