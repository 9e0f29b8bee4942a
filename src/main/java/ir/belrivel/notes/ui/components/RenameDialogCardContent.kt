/*
 * Renders the body of a rename dialog card: a centered title, a single-line text field with a
 * placeholder and focus ring, then a confirm button stacked over a dismiss button. The caller owns
 * the text, the focus flag and the FocusRequester. Typing writes into value, and focus changes
 * write into focused, which sets the border color and turns the ring on or off. Both the keyboard
 * Done action and the confirm button trim the text and pass it to onSave. They call onDismiss only
 * when the trimmed text is not empty.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Extends ColumnScope so the title, field box and button column stack vertically inside the
 * caller's Column. The FocusRequester is only attached to the field here, so any request for focus
 * has to come from the caller after composition.
 */
@Composable
internal fun ColumnScope.RenameDialogCardContent(
    title: String,
    focused: MutableState<Boolean>,
    value: MutableState<String>,
    label: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit,
    focus: FocusRequester
) {
    Text(
        title,
        color = DirD.ink,
        style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth()
    )
    Box(
        modifier = Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .then(
                // Focus ring drawn just outside the field's rounded border
                if (focused.value) Modifier.drawBehind {
                    // The ring is a 3dp stroke around a rectangle grown by the stroke width and
                    // shifted back by half of it. At density 2 the stroke is 6px, topLeft is
                    // (-3,-3) and the size grows by 6, so the stroke spans from the box edge to
                    // 6px outside it. Because drawBehind comes before background in the chain, the
                    // ring is drawn under the filled field.
                    val focusRing = 3.dp.toPx()
                    drawRoundRect(
                        color = DirD.aline,
                        topLeft = Offset(-focusRing / 2f, -focusRing / 2f),
                        size = Size(
                            size.width + focusRing,
                            size.height + focusRing
                        ),
                        cornerRadius = CornerRadius(10.dp.toPx() + focusRing / 2f),
                        style = Stroke(focusRing)
                    )
                } else Modifier
            )
            .background(DirD.surface, Shapes.control)
            .border(
                width = 1.dp,
                color = if (focused.value) DirD.accent else DirD.line,
                shape = Shapes.control
            )
            .padding(horizontal = 14.dp, vertical = 11.dp)
    ) {
        // Done mirrors the confirm button: blank or whitespace-only input still reaches onSave as
        // an empty string, but the dialog stays open.
        BasicTextField(
            value = value.value,
            onValueChange = { value.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .onFocusChanged { focused.value = it.isFocused }
                .postHogMask(),
            textStyle = AppType.body.copy(color = DirD.ink),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = { onSave(value.value.trim()); if (value.value.trim().isNotEmpty()) onDismiss() }
            ),
            singleLine = true,
            cursorBrush = SolidColor(DirD.accent)
        )
        // Checks the untrimmed value, so a single typed space hides the placeholder. The
        // placeholder is drawn in the same Box slot as the field.
        if (value.value.isEmpty()) {
            Text(label, color = DirD.ink3, style = AppType.body)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        AppButton(
            text = confirmLabel,
            onClick = { val v = value.value.trim(); onSave(v); if (v.isNotEmpty()) onDismiss() },
            kind = BtnKind.Primary,
            modifier = Modifier.fillMaxWidth()
        )
        // Dismisses without calling onSave, leaving value as typed for the caller.
        AppButton(
            "انصراف",
            onClick = onDismiss,
            kind = BtnKind.Ghost,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
