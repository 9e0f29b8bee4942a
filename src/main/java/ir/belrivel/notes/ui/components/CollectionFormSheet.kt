/*
 * Shows a bottom-sheet form for creating or editing a collection. Its two text fields start from
 * the given title and intro, and edits are held in local state. On submit, the sheet's close
 * callback receives an action that passes the trimmed name and an optional description to
 * onSubmit. The private Field helper draws each bordered input and shows a placeholder while it is
 * empty.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/** Shared create/edit collection bottom sheet. */
@Composable
fun CollectionFormSheet(
    mode: CollectionFormMode,
    title: String = "",
    intro: String = "",
    onSubmit: (String, String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no keys, so title and intro are read only on first composition; later changes
    // to those parameters do not reset what the user typed.
    var nameInput by remember { mutableStateOf(title) }
    var introInput by remember { mutableStateOf(intro) }
    // Only Create selects the new-collection heading and button label; every other mode gets the
    // edit texts.
    val heading = if (mode == CollectionFormMode.Create) "مجموعه\u200cی جدید" else "ویرایش مجموعه"
    val submitLabel = if (mode == CollectionFormMode.Create) "ساختن" else "ذخیره"
    AppSheet(onDismiss = onDismiss) { close ->
        SheetHeader(heading, onClose = { close(onDismiss) })
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("نام مجموعه", color = DirD.ink3, style = AppType.xs)
                Field(nameInput, { nameInput = it }, "نام مجموعه", singleLine = true)
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("توضیح کوتاه (اختیاری)", color = DirD.ink3, style = AppType.xs)
                Field(introInput, { introInput = it }, "توضیح کوتاه (اختیاری)", singleLine = false)
            }
            // The button is disabled and drawn at half opacity while the name is blank, so a
            // whitespace-only name like "   " cannot be submitted.
            AppButton(
                text = submitLabel,
                onClick = {
                    close {
                        // This call is wrapped in close, so the sheet decides when onSubmit runs.
                        // A blank description becomes null after trimming, so "  " yields null and
                        // " notes " yields "notes".
                        onSubmit(
                            nameInput.trim(),
                            introInput.trim().ifBlank { null },
                        )
                    }
                },
                enabled = nameInput.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .alpha(if (nameInput.isNotBlank()) 1f else 0.5f),
                kind = BtnKind.Primary,
            )
        }
    }
}

@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
) {
    // A single-line field gets at least 48dp of height and a multi-line one at least 72dp. Padding
    // comes after background and border, so it insets the text inside the drawn box.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        textStyle = AppType.body.copy(color = DirD.ink),
        cursorBrush = SolidColor(DirD.accent),
        modifier = Modifier
            .fillMaxWidth()
            .background(DirD.surface2, Shapes.md)
            .border(1.dp, DirD.line, Shapes.md)
            .heightIn(min = if (singleLine) 48.dp else 72.dp)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        decorationBox = { inner ->
            if (value.isEmpty()) {
                // The placeholder appears only when the value is empty, not merely blank. It is
                // drawn before inner(), so the text field sits on top of it.
                Text(placeholder, color = DirD.ink3, style = AppType.body)
            }
            inner()
        },
    )
}
