/*
 * Builds the body of a task detail sheet: a header with a close action, then a scrolling column
 * with an optional done toggle, a text field for the task's text, a tag editor and optional go,
 * open-note and delete actions. The class only holds state and callbacks, and the `header` lambda
 * renders everything from them. Every exit except delete first calls commitText with the current
 * draft, then asks the sheet to close and runs onDismiss (plus the chosen action) in the
 * completion callback that sheetClose receives.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.posthog.android.replay.PostHogMaskModifier

import ir.belrivel.notes.data.Task
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.mergeGoTags
import ir.belrivel.notes.util.visibleTags

/**
 * draftState and fieldFocusedState are owned by the caller, so edits and focus survive
 * recomposition. A null action callback hides its row or menu item entirely.
 */
internal class TaskDetailSheetBody(
    private val draftState: MutableState<String>,
    private val task: Task,
    private val onSaveText: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onToggle: (() -> Unit)?,
    private val onGo: (() -> Unit)?,
    private val onOpenNote: (() -> Unit)?,
    private val onDelete: (() -> Unit)?,
    private val fieldFocusedState: MutableState<Boolean>,
    private val textFocus: FocusRequester,
    private val focus: TaskSheetFocus,
    private val tagSuggestions: List<String>,
    private val onEditTags: (List<String>) -> Unit
) {
    /**
     * sheetClose takes a block to run once the sheet has closed. That is why onDismiss and any
     * follow-up action are passed inside it instead of being called directly.
     */
    val header: @Composable ColumnScope.(sheetClose: (() -> Unit) -> Unit) -> Unit = { sheetClose ->
        SheetHeader(
            title = "جزئیات کار",
            onClose = {
                commitText(task, onSaveText) { draftState.value }
                sheetClose {
                    onDismiss()
                }
            },
        )
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The whole row is the click target, so tapping the label also toggles the task.
            if (onToggle != null) {
                Row(
            modifier = Modifier.fillMaxWidth()
                .clip(Shapes.control)
                .clickable(onClick = onToggle)
                .background(DirD.surface, Shapes.control)
                .border(1.dp, DirD.line, Shapes.control)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checkbox gets a null onClick so it does not take the click itself and the row's
            // clickable handles the tap. Its checked state reads task.done from the Task this body
            // was built with.
            TaskCheckbox(checked = task.done, size = 18.dp, onClick = null)
            Text(
                    text = "انجام شده",
                    style = AppType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium),
                    color = DirD.ink,
                    softWrap = false,
                    maxLines = 1,
            )
                }
            }
            Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                    text = "متن کار",
                    color = FormLabelInk,
                    fontSize = 12.sp,
                    style = AppType.chip.copy(fontWeight = FontWeight.SemiBold),
            )
            // The same style drives both the typed text and its colour.
            val style = AppType.body.copy(color = DirD.ink)
            Box(
                    modifier = Modifier.fillMaxWidth()
                        .editorFieldFrame(
                            focused = fieldFocusedState.value
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                        .heightIn(min = 24.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The field is multi-line for wrapping, but a typed newline acts as submit.
                    // For example, typing "buy milk" then Enter yields "buy milk\n", which is
                    // stored as "buy milk", committed, and the sheet closes. Pasting "a\nb" is
                    // stored as "ab" and also closes the sheet.
                    BasicTextField(
                        value = draftState.value,
                        onValueChange = { new ->
                            if ("\n" in new) {
                                // Enter: خط جدید حذف می‌شود، سپس ذخیره + بستن.
                                draftState.value = new.replace("\n", "")
                                // The newline is stripped from the draft before commitText reads
                                // it through the lambda.
                                commitText(task, onSaveText) { draftState.value }
                                sheetClose {
                                    onDismiss()
                                }
                            } else {
                                draftState.value = new
                            }
                        },
                        modifier = with(PostHogMaskModifier) {
                            // postHogMask marks the field for masking in PostHog session replay.
                            // onFocusChanged feeds fieldFocusedState, which editorFieldFrame uses
                            // to draw the focused frame.
                            Modifier.fillMaxWidth()
                                .focusRequester(textFocus)
                                .onFocusChanged { fieldFocusedState.value = it.isFocused }
                                .postHogMask()
                        },
                        textStyle = style,
                        singleLine = false,
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Done,
                        ),
                        keyboardActions = KeyboardActions(onDone = {
                            commitText(task, onSaveText) { draftState.value }
                            sheetClose {
                                onDismiss()
                            }
                        }),
                        cursorBrush = SolidColor(DirD.accent),
                    )
                    // The placeholder is drawn after the field inside the same Box, so it overlays
                    // the empty field at the top start.
                    if (draftState.value.isEmpty()) {
                        Text("متن کار", style = AppType.body, color = DirD.ink3)
                    }
                }
            }
            Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                    text = "برچسب\u200cها",
                    color = FormLabelInk,
                    fontSize = 12.sp,
                    style = AppType.chip.copy(fontWeight = FontWeight.SemiBold),
            )
            // The editor receives the tags after visibleTags filters them. Its edits pass through
            // mergeGoTags together with the task's full tag list before reaching onEditTags. It
            // only takes focus automatically when the sheet was opened with TaskSheetFocus.Tags.
            TagEditor(
                    tags = visibleTags(task.tags),
                    suggestions = tagSuggestions,
                    onChange = { onEditTags(mergeGoTags(it, task.tags)) },
                    autoFocus = focus == TaskSheetFocus.Tags,
                )
            }
            // The draft is saved before the sheet closes. onDismiss then runs before onGo, once
            // closing completes.
            if (onGo != null) {
                GoPill(
            onClick = {
                commitText(task, onSaveText) { draftState.value }
                sheetClose {
                    onDismiss()
                    onGo()
                }
            },
        )
            }
            // The label includes the note title in quotes when task.noteTitle is non-null, and
            // falls back to a plain label otherwise.
            if (onOpenNote != null) {
                MenuItem(
            icon = AppIcons.note,
            text = task.noteTitle?.let { "باز کردن یادداشت: «$it»" } ?: "باز کردن یادداشت",
            showDivider = true,
            onClick = {
                commitText(task, onSaveText) { draftState.value }
                sheetClose { onDismiss(); onOpenNote() }
            },
        )
            }
            // Delete does not call commitText, so the draft is not saved on this path. showDivider
            // is the inverse of the open-note item's presence: with both items shown, only the
            // open-note item draws a divider, and with delete alone, delete draws it.
            if (onDelete != null) {
                MenuItem(
            icon = AppIcons.trash,
            text = "حذف کار",
            tint = ChipKind.Fail,
            showDivider = onOpenNote == null,
            onClick = { sheetClose { onDismiss(); onDelete() } },
        )
            }
        }
    }
}
