/*
 * Renders an editable list of string tags as chips, with a trailing text input and a row of
 * matching suggestions. TagEditor owns the typing buffer, and commit is the single path that turns
 * text into a new tag, whether it comes from the keyboard's Done action or from a tapped
 * suggestion. Tag additions and removals are never stored here: they go out through onChange as a
 * whole new list, so the chips change only when the caller passes the updated tags back in. The
 * three private chip composables only draw and report clicks, and they share one text style.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Chip editor for tags.
 *
 * Removable chips show their tag text with a 16dp circular × button.
 * Below the row, suggestions are styled as accentWeak pills prefixed
 * with "+" — clicking adds the tag.
 *
 * The trailing AddTagChip exposes a real BasicTextField with a "+"
 * prefix and a dashed border while unfocused; Done commits the buffer
 * as a chip.
 */
@Composable
fun TagEditor(
    tags: List<String>,
    suggestions: List<String>,
    onChange: (List<String>) -> Unit,
    placeholder: String = "افزودن برچسب",
    autoFocus: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The draft lives only in this composable and is kept across recompositions by remember.
    // Unlike rememberSaveable, it is lost when the activity is recreated.
    var draft by remember { mutableStateOf("") }

    // Normalizes whitespace, adds the tag if new, and clears the input.
    fun commit(raw: String) {
        // Runs of any whitespace collapse to one space, so "  foo \t bar " becomes "foo bar".
        val value = raw.trim().replace(Regex("\\s+"), " ")
        // The duplicate check is exact and case-sensitive, so "Foo" and "foo" can both be added.
        // The draft is cleared below even when the value is empty or already present.
        if (value.isNotEmpty() && value !in tags) onChange(tags + value)
        draft = ""
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (tag in tags) {
                // List minus an element drops only its first occurrence; commit keeps the list
                // free of duplicates.
                RemovableTagChip(tag = tag, onRemove = { onChange(tags - tag) })
            }
            AddTagChip(
                value = draft,
                onValueChange = { draft = it },
                onSubmit = ::commit,
                placeholder = placeholder,
                autoFocus = autoFocus,
            )
        }

        // This is recomputed on every recomposition from the current draft, using a case-sensitive
        // substring match against the trimmed draft and capped at six. For example, the draft "
        // no" against ["notes", "book", "nope"] yields "notes" and "nope".
        val suggest = if (draft.isBlank()) emptyList()
        else suggestions.filter { it.contains(draft.trim()) && it !in tags }.take(6)
        if (suggest.isNotEmpty()) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (s in suggest) {
                    // commit clears the draft, so the suggestion row disappears right after a tap.
                    SuggestionChip(text = s, onClick = { commit(s) })
                }
            }
        }
    }
}

@Composable
private fun RemovableTagChip(tag: String, onRemove: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(Shapes.pill)
            .background(DirD.surface, Shapes.pill)
            .border(1.dp, DirD.line, Shapes.pill)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = tag, color = DirD.body, softWrap = false, maxLines = 1, style = TagText)
        // Clipping before clickable keeps the touch ripple circular. The semantics label gives
        // screen readers a name for the bare × glyph.
        Box(
            modifier = Modifier
                .size(16.dp)
                .clip(CircleShape)
                .clickable(onClick = onRemove)
                .semantics { contentDescription = "حذف برچسب $tag" },
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "×", color = DirD.ink3, softWrap = false, maxLines = 1, style = TagText)
        }
    }
}

@Composable
private fun SuggestionChip(text: String, onClick: () -> Unit) {
    // Because clickable comes before padding, the padded area is part of the touch target.
    Text(
        text = "+ $text",
        color = DirD.accent,
        modifier = Modifier
            .clip(Shapes.pill)
            .background(DirD.accentWeak, Shapes.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        softWrap = false,
        maxLines = 1,
        style = TagText,
    )
}

@Composable
private fun AddTagChip(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: (String) -> Unit,
    placeholder: String,
    autoFocus: Boolean = false,
) {
    // The same interaction source is handed to the BasicTextField below, so focused follows that
    // field's focus and picks the frame style.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    val focusReq = remember { FocusRequester() }

    // Keyed on Unit, this runs once when the chip enters composition, so changing autoFocus
    // afterwards does nothing.
    LaunchedEffect(Unit) {
        if (autoFocus) focusReq.requestFocus()
    }

    val shape = Shapes.pill
    val base = Modifier.clip(shape)
    // When focused, the chip gets a solid fill and border; otherwise it uses dashedBorder with the
    // aline colour and 999.dp.
    val chipFrame = if (focused) base
        .background(DirD.accentWeak, shape)
        .border(1.dp, DirD.accent, shape)
    else base.dashedBorder(DirD.aline, 999.dp)
    Box(
        modifier = chipFrame.padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "+",
                color = DirD.accent,
                softWrap = false,
                maxLines = 1,
                style = AppType.sm.copy(lineHeight = 14.sp),
            )
            // The fixed 80dp width keeps the chip from growing while typing; a long placeholder is
            // ellipsized instead.
            Box(
                modifier = Modifier.width(80.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // BasicTextField has no placeholder of its own, so this text is drawn in the same
                // Box under the field only while it is empty.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = DirD.accent.copy(alpha = 0.7f),
                        style = TagText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    singleLine = true,
                    textStyle = TagText.copy(color = DirD.ink),
                    cursorBrush = SolidColor(DirD.accent),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onSubmit(value) }),
                    interactionSource = interaction,
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusReq),
                )
            }
        }
    }
}

/**
 * Every chip and the input use this 12sp normal-weight variant of AppType.sm so they line up in
 * the flow rows.
 */
private val TagText: TextStyle = AppType.sm.copy(fontWeight = FontWeight.Normal, fontSize = 12.sp)
