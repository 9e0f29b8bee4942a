/*
 * Lays out a fixed three-slot toolbar in a single row: a button, the title, then another button.
 * The caller supplies the title text and both click callbacks. Only the Save button's enabled
 * state varies, and it defaults to false, so callers must pass true to make saving possible.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/**
 * Editor surface header: a ghost Cancel button on the start side, a centered
 * single-line title and a primary Save button on the end side; [saveEnabled]
 * is handed to the Save button.
 */
@Composable
fun EditorHeader(
    title: String,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    saveEnabled: Boolean = false,
) {
    // The row fills the width so the weighted title can take up the leftover space. The padding
    // and the 10dp gaps between children are fixed.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Declared first, so it sits on the start side, which is the right edge in a right-to-left
        // layout.
        AppButton("انصراف", kind = BtnKind.Ghost, pill = true, onClick = onCancel)
        // weight(1f) gives the title all the width left after both buttons. With softWrap off and
        // one line, a long title is cut with an ellipsis and the buttons keep their place.
        Text(
            title,
            style = AppType.md.copy(fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold),
            color = DirD.ink, modifier = Modifier.weight(1f), softWrap = false, maxLines = 1,
            overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center,
        )
        AppButton("ذخیره", kind = BtnKind.Primary, pill = true, enabled = saveEnabled, onClick = onSave)
    }
}
