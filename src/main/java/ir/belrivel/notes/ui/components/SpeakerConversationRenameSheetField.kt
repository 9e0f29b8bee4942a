/*
 * Frames a speaker-name input. invoke draws a full-width box whose frame follows the shared focus
 * flag, and lays the caller's inner content over a placeholder.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

private class SpeakerConversationRenameSheetField(
    private val focusedDelegate: MutableState<Boolean>,
    private val valueDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .editorFieldFrame(focusedDelegate.value)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder shows only while the shared value is an empty string, and it
            // disappears once any character is entered. It is drawn before inner, so the input
            // sits on top of it.
            if (valueDelegate.value.isEmpty()) {
                Text(
                    text = "نام گوینده",
                    color = DirD.ink3,
                    style = AppType.body,
                )
            }
            inner()
        }
    }
}
