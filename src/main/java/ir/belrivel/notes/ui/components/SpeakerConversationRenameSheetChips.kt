/*
 * Renders each suggested name as a pill that can be tapped. Tapping a pill writes that name into
 * the shared text state, so whatever reads valueDelegate sees the choice. The class holds the chip
 * list and the state it writes, and invoke emits one pill per entry in list order.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.posthog.android.replay.PostHogMaskModifier
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

private class SpeakerConversationRenameSheetChips(
    private val chips: List<String>,
    private val valueDelegate: MutableState<String>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        flowRowScope: FlowRowScope,
    ) {
        chips.forEach { chip ->
            val select = remember(chip) { { valueDelegate.value = chip } }
            Box(
                modifier =
                    with(PostHogMaskModifier) {
                        // clip comes before clickable so the ripple stays inside the pill. Padding
                        // comes after clickable, so the padded area is part of the touch target.
                        Modifier
                            .clip(Shapes.pill)
                            .background(DirD.accentWeak, Shapes.pill)
                            .clickable(onClick = select)
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .postHogMask()
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // softWrap false together with maxLines 1 keeps a long name on one line, so the
                // pill widens instead of wrapping.
                Text(
                    chip,
                    color = DirD.accent,
                    softWrap = false,
                    maxLines = 1,
                    style = AppType.chip.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
                )
            }
        }
    }
}
