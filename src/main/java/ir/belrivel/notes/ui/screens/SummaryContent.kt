package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.ui.components.ContentDirection

/**
 * Body of the detail screen's summary section: the [summary] text, laid out in the direction of
 * its own content and masked in session replays.
 */
internal class SummaryContent(
    private val summary: String,
) : @Composable () -> Unit {
    /**
     * The surrounding ContentDirection and TextDirection.Content follow the summary's own script,
     * so Start aligns right for right-to-left text and left otherwise. postHogMask hides the text
     * in session replays.
     */
    @Composable
    override fun invoke() {
        ContentDirection(summary) {
            Text(
                text = summary,
                style = PaperText.copy(
                    textAlign = TextAlign.Start,
                    textDirection = TextDirection.Content,
                ),
                color = SummaryInk,
                modifier = Modifier
                    .fillMaxWidth()
                    .postHogMask(),
            )
        }
    }
}
