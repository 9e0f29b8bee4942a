/*
 * Bottom sheets for a single tag: an action sheet that offers edit and remove, and a name editor
 * that checks the typed name, shows hints and similar names, reports errors and saves. Both build
 * on TagSheetFrame, which wraps AppSheet and passes its content a close function. That function
 * calls the sheet's own close with a callback that runs onDismiss and then a caller-chosen
 * follow-up. In the editor, the text lives in local state. The normalized draft and the canSave
 * flag are worked out again on every recomposition, and that one flag controls both the keyboard
 * Done action and the confirm button.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.posthog.android.replay.PostHogMaskModifier.postHogMask

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.normalizeTag

/**
 * Action sheet for a tag: edit or remove.
 */
@Composable
fun TagActionsSheet(
    tag: String,
    editLabel: String,
    removeLabel: String,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Each row passes its callback to close as the follow-up, so onEdit or onRemove runs after
    // onDismiss, inside the callback handed to the sheet's close.
    TagSheetFrame(title = tag, onDismiss = onDismiss) { close ->
        TagActionRow(AppIcons.edit, editLabel, OptionTone.Normal) { close(onEdit) }
        TagActionRow(AppIcons.trash, removeLabel, OptionTone.Danger) { close(onRemove) }
    }
}

/**
 * Name editor: a single prefilled field, an optional live hint, and chips of
 * similar existing names to pick instead. [onSave] receives the normalized
 * name and a callback that closes the sheet; failures are shown through [error].
 */
@Composable
fun TagNameSheet(
    title: String,
    initial: String,
    onSave: (normalized: String, close: () -> Unit) -> Unit,
    onDismiss: () -> Unit,
    label: String = "نام برچسب",
    confirmLabel: String = "ذخیره",
    helper: String? = null,
    mergeHint: (String) -> String? = { null },
    suggestions: List<String> = emptyList(),
    saving: Boolean = false,
    error: String? = null,
) {
    // The cursor starts after the last character of the initial text. remember has no keys, so a
    // later change to initial does not reset what the user has typed.
    var value by remember { mutableStateOf(TextFieldValue(initial, TextRange(initial.length))) }
    // Focus the field immediately; the IME action saves.
    val focus = remember { FocusRequester() }
    // This is worked out again from the current text on every recomposition. Validation, the hint
    // and the suggestion chips all read this normalized form, not the raw input.
    val draft = normalizeTag(value.text)
    // Saving is blocked for an empty draft, for a draft whose normalized form equals the
    // normalized initial name, and while a save is running. For example, clearing the field makes
    // draft empty, so canSave is false.
    val canSave = draft.isNotEmpty() && draft != normalizeTag(initial) && !saving

    TagSheetFrame(title = title, onDismiss = onDismiss, spacing = 12.dp) { close ->
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The same label also serves as the placeholder inside the field.
            Text(label, color = DirD.ink3, style = AppType.xs)
            // Done calls onSave only when canSave holds. It passes close {}, so the sheet closes
            // only if the caller invokes that callback, and a failed save can leave it open to
            // show error.
            BasicTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth()
                    .focusRequester(focus)
                    .postHogMask()
                    .background(DirD.surface2, Shapes.md)
                    .border(1.dp, DirD.line, Shapes.md)
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                textStyle = AppType.body.copy(color = DirD.ink),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(
                    onDone = { if (canSave) onSave(draft) { close {} } },
                ),
                cursorBrush = SolidColor(DirD.accent),
                decorationBox = { inner ->
                    if (value.text.isEmpty()) {
                        // The placeholder is drawn only while the raw text is empty, and the text
                        // field is drawn over it.
                        Text(label, color = DirD.ink3, style = AppType.body)
                    }
                    inner()
                },
            )
            // The Unit key runs this only once per time the sheet enters composition, not on every
            // recomposition. It sits in the sheet's own composition, after the field it focuses.
            LaunchedEffect(Unit) { focus.requestFocus() }
            // mergeHint is asked only under the same draft conditions as canSave, leaving out the
            // saving check, so the hint stays visible during a save.
            val hint = if (draft.isNotEmpty() && draft != normalizeTag(initial)) {
                mergeHint(draft)
            } else {
                null
            }
            // A non-null hint takes the place of the helper text; the two never show together.
            if (hint != null) {
                Text(hint, color = DirD.accent, style = AppType.xs)
            } else if (helper != null) {
                Text(helper, color = DirD.ink3, style = AppType.xs)
            }
        }

        // Existing names containing the query; tapping one fills the field.
        val matches = if (draft.isEmpty()) {
            emptyList()
        } else {
            // A suggestion matches when it contains the draft as a substring. Suggestions equal to
            // the raw initial value or to the draft are left out, and at most the first six are
            // kept, in list order.
            suggestions
                .filter { it.contains(draft) && it != initial && it != draft }
                .take(6)
        }
        if (matches.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (match in matches) {
                    // Tapping a chip replaces the whole text and puts the cursor at its end. On
                    // the next recomposition that chip equals the draft, so it drops out of the
                    // matches.
                    Chip(
                        text = match,
                        kind = ChipKind.Accent,
                        onClick = { value = TextFieldValue(match, TextRange(match.length)) },
                    )
                }
            }
        }

        // The error is shown whatever the state of canSave or saving.
        if (error != null) Text(error, color = DirD.fail, style = AppType.sm)

        // Confirm button spans the sheet's full width.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(Shapes.pill)
                .background(DirD.accent.copy(alpha = if (canSave || saving) 1f else 0.5f), Shapes.pill)
                .then(if (canSave) Modifier.clickable { onSave(draft) { close {} } } else Modifier)
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While saving, canSave is false, so the button takes no taps, but it keeps full
            // opacity and shows this spinner before the label.
            if (saving) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = DirD.accentInk,
                    strokeWidth = 2.dp,
                )
            }
            // softWrap off and a single line keep the label from wrapping beside the spinner.
            Text(
                confirmLabel,
                color = DirD.accentInk,
                softWrap = false,
                maxLines = 1,
                style = AppType.button,
            )
        }
    }
}

/** Shared sheet chrome: header with the title, then the caller's content. */
@Composable
private fun TagSheetFrame(
    title: String,
    onDismiss: () -> Unit,
    spacing: Dp = 8.dp,
    content: @Composable (close: (() -> Unit) -> Unit) -> Unit,
) {
    // sheetClose comes from AppSheet and receives the callback to run once the sheet closes.
    AppSheet(onDismiss = onDismiss) { sheetClose ->
        val close: (() -> Unit) -> Unit = { after -> sheetClose { onDismiss(); after() } }
        // The header's close control uses the same path with an empty follow-up, so onDismiss
        // still runs.
        SheetHeader(title = title, onClose = { close {} })
        Column(verticalArrangement = Arrangement.spacedBy(spacing)) {
            // The content is laid out in a column, spaced by the caller's spacing, with close
            // available to it.
            content(close)
        }
    }
}

/**
 * Passes icon, label, tone and click handler straight to OptionRow, so both action rows share its
 * look.
 */
@Composable
private fun TagActionRow(
    icon: ImageVector,
    label: String,
    tone: OptionTone,
    onClick: () -> Unit,
) {
    OptionRow(title = label, icon = icon, tone = tone, onClick = onClick)
}
