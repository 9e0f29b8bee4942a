/*
 * Draws a 12 dp filled circle in the speaker's dot colour. The class holds the SpeakerColor, and
 * invoke clips and fills the Box with the same CircleShape so the colour stays round.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private class SpeakerConversationRenameSheetDot(
    private val color: SpeakerColor,
) {
    @Composable
    operator fun invoke() {
        Box(
            modifier =
                Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(color.dot, CircleShape),
        )
    }
}
