/*
 * Compose building blocks for message screens and forms: a one-line rounded chip, two chips built
 * from a message item, a selectable list row drawn as a radio button or checkbox, and a
 * length-capped text input. LabelPill and StatePill map an item to text and a tone, then hand both
 * to Pill, so their colors come from Pill's tone table. OptionRow and InputBox keep no selection
 * or text of their own; the caller holds the selected flag or the value and updates it in the
 * click or change callback.
 */
package ir.belrivel.notes.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.editorFieldFrame
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

@Composable
internal fun Pill(text: String, tone: ChipTone, modifier: Modifier = Modifier) {
    // Each tone picks the background, border and text color; because the when is used as a value
    // it must be exhaustive, so a new ChipTone needs a branch here.
    val (bg, border, color) = when (tone) {
        ChipTone.Accent -> Triple(DirD.accentWeak, DirD.aline, DirD.accent)
        ChipTone.Ok -> Triple(DirD.okWeak, DirD.okLine, Color(0xFF067647))
        ChipTone.Muted -> Triple(Color(0xFFF4F5F8), DirD.line, Color(0xFF626B79))
    }
    // softWrap false with maxLines 1 keeps the chip on a single line; clipping before background
    // and border keeps all drawing inside the circle shape.
    Text(
        text = text,
        modifier = modifier
            .clip(CircleShape)
            .background(bg, CircleShape)
            .border(1.dp, border, CircleShape)
            .padding(horizontal = 9.dp, vertical = 2.dp),
        color = color,
        softWrap = false,
        maxLines = 1,
        style = AppType.xs.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
    )
}

@Composable
internal fun LabelPill(item: ApiClient.MessageItem) {
    // A label found in LABEL_COPY shows its display text; an unknown label falls back to the raw
    // label string, so this chip is always drawn.
    Pill(LABEL_COPY[item.label] ?: item.label, ChipTone.Accent)
}

@Composable
internal fun StatePill(item: ApiClient.MessageItem) {
    // When messageStateChip returns null, nothing is emitted, so a message can have no state chip.
    messageStateChip(item)?.let { Pill(it.text, it.tone) }
}

/** Radio/checkbox list option. */
@Composable
internal fun OptionRow(
    label: String,
    selected: Boolean,
    checkbox: Boolean,
    hint: String? = null,
    rounded: Boolean = false,
    onClick: () -> Unit,
) {
    // rounded swaps the card shape for an 18dp radius and uses 16dp horizontal and 12dp vertical
    // padding instead of 14dp and 13dp.
    val shape = if (rounded) RoundedCornerShape(18.dp) else Shapes.card
    // The click role tells accessibility services whether this row acts as a checkbox or a radio
    // button; the 48dp minimum height keeps the whole row a usable touch target.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) DirD.accentWeak else DirD.surface, shape)
            .border(1.dp, if (selected) DirD.accent else DirD.line, shape)
            .clickable(onClick = onClick, role = if (checkbox) Role.Checkbox else Role.RadioButton)
            .heightIn(min = 48.dp)
            .padding(horizontal = if (rounded) 16.dp else 14.dp, vertical = if (rounded) 12.dp else 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A selected checkbox is a filled 16dp rounded square with a 12dp check icon; an
        // unselected one shows only the outline.
        if (checkbox) {
            Box(
                Modifier.size(16.dp).clip(RoundedCornerShape(5.dp))
                    .background(if (selected) DirD.accent else Color.Transparent, RoundedCornerShape(5.dp))
                    .border(1.5.dp, if (selected) DirD.accent else DirD.line, RoundedCornerShape(5.dp)),
                contentAlignment = Alignment.Center,
            ) { if (selected) AppIcon(AppIcons.check, 12.dp, DirD.accentInk) }
        } else {
            // The radio mark is drawn only with a border: when selected, the 5dp border inside the
            // 16dp circle leaves a 6dp hollow center (16 − 2 × 5).
            Box(
                Modifier.size(16.dp).clip(CircleShape)
                    .border(if (selected) 5.dp else 1.5.dp, if (selected) DirD.accent else DirD.line, CircleShape),
            )
        }
        // weight(1f) gives the text column the width left after the 16dp mark and the 12dp
        // spacing.
        Column(Modifier.weight(1f)) {
            Text(
                label,
                color = if (selected) DirD.accent else DirD.ink,
                style = AppType.sm.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium),
            )
            // The hint line appears only when hint is non-null; an empty string still adds an
            // empty Text.
            if (hint != null) Text(hint, color = DirD.ink3, style = AppType.xs.copy(fontWeight = FontWeight.Normal))
        }
    }
}

@Composable
internal fun InputBox(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    max: Int = 200,
    imeAction: ImeAction = ImeAction.Next,
    onImeAction: () -> Unit = {},
) {
    // The interaction source is remembered so the same instance survives recomposition; its focus
    // state is passed to editorFieldFrame.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val textStyle = AppType.sm.copy(fontSize = 14.sp, lineHeight = 28.sp)
    // take(max) truncates each edit, so pasting 250 characters with the default max of 200 hands
    // only the first 200 to the caller. Multi-line fields get a 130dp minimum height and the
    // Default IME action, so the imeAction parameter only applies to single-line fields, and both
    // Done and Next call onImeAction.
    BasicTextField(
        value = value,
        onValueChange = { onValueChange(it.take(max)) },
        modifier = modifier.fillMaxWidth().heightIn(min = if (singleLine) 44.dp else 130.dp)
            .editorFieldFrame(focused),
        textStyle = textStyle.copy(color = DirD.ink),
        singleLine = singleLine,
        keyboardOptions = KeyboardOptions(imeAction = if (singleLine) imeAction else ImeAction.Default),
        keyboardActions = KeyboardActions(onDone = { onImeAction() }, onNext = { onImeAction() }),
        interactionSource = src,
        cursorBrush = SolidColor(DirD.accent),
        decorationBox = { inner ->
            Box(Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart) {
                // The placeholder shows only while the value is empty and uses the same text style
                // under the inner field, so it lines up with where typed text starts.
                if (value.isEmpty()) Text(placeholder, color = DirD.ink3, style = textStyle)
                inner()
            }
        },
    )
}
