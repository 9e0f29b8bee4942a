/*
 * Renders the top of a note screen: the title, a meta row, an optional template chip, the note's
 * tag chips and two bottom sheets for editing tags. Nearly all state belongs to the caller and is
 * passed in as MutableState. titleEditing switches the title between read and edit mode,
 * titleDraft holds the text being typed, and titleWasFocused stops the field from committing
 * before it has held focus. Tag changes reach the caller only through onEditNoteTags, which always
 * receives a whole new list. tagActionsFor and tagEditFor show their sheets while non-null, and
 * the sheets' dismiss callbacks set them back to null.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.ui.components.ContentDirection
import ir.belrivel.notes.ui.components.MdHeading
import ir.belrivel.notes.ui.components.TagActionsSheet
import ir.belrivel.notes.ui.components.TagNameSheet
import ir.belrivel.notes.ui.components.TocRow
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.replaceTag

/** ناحیهٔ سر صفحه: تیتر، خط متا، قالب، برچسب‌ها و برگه‌های ویرایش برچسب. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HeadZone(
    templateLabel: String?,
    title: String,
    titleEditing: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    titleDraft: MutableState<String>,
    onTitleChange: ((String) -> Unit)?,
    titleFocus: FocusRequester,
    titleWasFocused: MutableState<Boolean>,
    metaDate: String,
    speakerCount: Int,
    jozveHeadings: List<MdHeading>,
    density: Density,
    tocSectionRows: List<TocRow>,
    transcriptSectionTop: MutableState<Float?>,
    headingOffsets: SnapshotStateMap<Int, Float>,
    scroll: ScrollState,
    published: Boolean,
    onShare: () -> Unit,
    tasksSectionTop: MutableState<Float>,
    tocCurrentKey: MutableState<String?>,
    tocOpen: MutableState<Boolean>,
    onOpenTemplatePicker: () -> Unit,
    regeneratingTemplate: Boolean,
    noteTags: List<String>,
    tagSuggestions: List<String>,
    onEditNoteTags: (List<String>) -> Unit,
    tagsEditing: MutableState<Boolean>,
    tagActionsFor: MutableState<String?>,
    tagEditFor: MutableState<String?>,
) {
    // The column stacks four parts in order: the title, the meta or template row, the tag chips
    // and a closing divider.
    Column(Modifier.fillMaxWidth()) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 6.dp),
        ) {
            // titleEditing alone decides which branch draws. Both commit paths below pass this
            // same state, the original title and the draft to commitTitle.
            if (titleEditing.value) {
                // حالت ویرایش: فیلد تیتر درون قاب.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(TitleFieldShape)
                        .background(DirD.surface, TitleFieldShape)
                        .border(1.5.dp, DirD.accent, TitleFieldShape)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    // با شروع ویرایش، فوکوس به فیلد می‌رود و صفحه‌کلید باز می‌شود.
                    LaunchedEffect(Unit) {
                        // LaunchedEffect(Unit) runs once each time this box enters composition, so
                        // every switch into edit mode asks for focus again. It runs after
                        // composition is applied, so the focusRequester modifier below is already
                        // attached when requestFocus is called.
                        titleFocus.requestFocus()
                        // keyboard may be null; focus is still requested in that case, but the
                        // keyboard is not shown here.
                        keyboard?.show()
                    }
                    // Typing only updates titleDraft. The title the screen shows changes only
                    // through commitTitle, which receives both the old title and the draft.
                    BasicTextField(
                        value = titleDraft.value,
                        onValueChange = { titleDraft.value = it },
                        textStyle = NoteTitleStyle.copy(color = DirD.ink),
                        cursorBrush = SolidColor(DirD.accent),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            commitTitle(keyboard, title, onTitleChange, titleEditing, titleDraft)
                        }),
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(titleFocus)
                            .onFocusChanged {
                                // تا وقتی فیلد تیتر فوکوس نگرفته، onFocusChanged در چیدمان اول
                                // با isFocused=false صدا می‌شود و نباید زودهنگام کامیت کند.
                                if (it.isFocused) {
                                    // Records that the field has really held focus, which arms the
                                    // commit-on-blur branch below.
                                    titleWasFocused.value = true
                                } else if (titleWasFocused.value) {
                                    // Focus loss commits just like the Done key. For example, on
                                    // the first layout the field reports isFocused=false while
                                    // titleWasFocused is still false, so nothing happens. After
                                    // the field gains focus and the user taps elsewhere, the false
                                    // event commits.
                                    commitTitle(keyboard, title, onTitleChange, titleEditing, titleDraft)
                                }
                            }
                            .postHogMask(),
                    )
                }
            } else {
                // حالت خواندن: نمایش بدون جعبه.
                val tappableTitle = onTitleChange != null
                // The pencil is added only when onTitleChange is non-null, so a read-only title
                // stays plain. For example, "Meeting" becomes "Meeting ✎". The ✎ is alternate text
                // tagged with the key titlePencil, which a matching inline-content entry can draw
                // in its place.
                val titleContent = buildAnnotatedString {
                    append(title)
                    if (tappableTitle) {
                        append(' ')
                        appendInlineContent("titlePencil", "✎")
                    }
                }
                // ContentDirection is given the title text. TitleContent is called with the edit
                // states, and the composable it returns is invoked immediately inside that
                // wrapper.
                ContentDirection(title) { TitleContent(onTitleChange, titleDraft, title, titleWasFocused, titleEditing, titleContent)() }
            }
        }

        // خط متا: شمار گفتار، تاریخ، فهرست و اشتراک.
        val metaLine: @Composable () -> Unit = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The speaker count is left out when it is zero or less, so a note with no
                // detected speakers shows only the date.
                if (speakerCount > 0) {
                    Text("$speakerCount گفتار", color = DirD.ink)
                }
                Text(metaDate, color = DirD.ink)
                // The table-of-contents link appears only if there is at least one heading or
                // section row. Each tap flips tocOpen, so it opens and closes the same panel.
                if (jozveHeadings.isNotEmpty() || tocSectionRows.isNotEmpty()) {
                    Text(
                        "فهرست",
                        color = DirD.accent,
                        modifier = Modifier.clickable { tocOpen.value = !tocOpen.value },
                    )
                }
                // The share link is always shown, whatever the note contains.
                Text(
                    "اشتراک",
                    color = DirD.accent,
                    modifier = Modifier.clickable { onShare() },
                )
            }
        }

        // With a template label, the meta row and the chip share a FlowRow with SpaceBetween,
        // which pushes them to opposite ends. When both do not fit on one line, the chip wraps to
        // the next line with a 6dp gap.
        if (templateLabel != null) {
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                metaLine()
                // RoundedCornerShape(50) means a 50 percent corner radius, which turns the
                // bordered row into a pill. The whole pill is tappable and opens the template
                // picker.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .border(1.dp, DirD.line, RoundedCornerShape(50))
                        .clickable { onOpenTemplatePicker() }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("قالب: $templateLabel", color = DirD.ink)
                    // A small 12dp spinner sits after the label while the template is being
                    // regenerated.
                    if (regeneratingTemplate) {
                        CircularProgressIndicator(
                            Modifier
                                .padding(start = 6.dp)
                                .size(12.dp),
                            color = DirD.accent,
                            strokeWidth = 1.5.dp,
                        )
                    }
                }
            }
        } else {
            // Without a template label, the meta row is drawn alone with no FlowRow.
            metaLine()
        }

        // برچسب‌های یادداشت.
        FlowRow(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One chip per tag. Long-press opens the actions sheet. Remove sends noteTags - tag,
            // which drops only the first equal entry: for example, [a, b, a] minus a gives [b, a].
            noteTags.forEach { tag ->
                TagChip(
                    tag = tag,
                    pickerSuggestions = tagSuggestions,
                    editing = tagsEditing,
                    onLongClick = { tagActionsFor.value = tag },
                    onRemove = { onEditNoteTags(noteTags - tag) },
                )
            }
        }
        // برگهٔ عملیات روی برچسب
        tagActionsFor.value?.let { tag ->
            TagActionsSheet(
                tag,
                "ویرایش در این یادداشت",
                "حذف از این یادداشت",
                onEdit = { tagEditFor.value = tag },
                onRemove = { onEditNoteTags(noteTags - tag) },
                onDismiss = { tagActionsFor.value = null },
            )
        }
        // برگهٔ تغییر نام برچسب فقط در همین یادداشت
        tagEditFor.value?.let { tag ->
            TagNameSheet(
                title = "ویرایش برچسب",
                helper = "فقط در همین یادداشت عوض می‌شود.",
                initial = tag,
                suggestions = tagSuggestions,
                onSave = { name, close ->
                    onEditNoteTags(replaceTag(noteTags, tag, name))
                    close()
                },
                onDismiss = { tagEditFor.value = null },
            )
        }

        // A full-width 1dp line in the line colour separates the head from the content below, with
        // 22dp of space beneath it.
        Box(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 22.dp)
                .height(1.dp)
                .background(DirD.line),
        )
    }
}
