package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.data.Partial
import ir.belrivel.notes.ui.capture.PartialStripState

internal object PartialNoteStripSampleList {
  // Sample strips in each state, followed by a divider.
  @Composable
  operator fun invoke() {
    // 12.dp spacing separates the strips, and 16.dp padding keeps them off the edges.
    Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // One Partial is shared by every sample, so only variant, state and info differ between them.
      val previewPartial: Partial = Partial(599, 2832)
      // Callbacks are no-ops here, so taps on these samples do nothing.
      PartialNoteStrip(
        partial = previewPartial,
        variant = "class",
        state = PartialStripState.Idle,
        onContinue = {},
        onPickFile = {},
      )
      PartialNoteStrip(
        partial = previewPartial,
        variant = "default",
        state = PartialStripState.PlanActive,
        onContinue = {},
        onPickFile = {},
      )
      // Only this sample sets info; the others leave it at its default.
      PartialNoteStrip(
        partial = previewPartial,
        variant = "default",
        state = PartialStripState.NoTail,
        onContinue = {},
        onPickFile = {},
        info = "\u0627\u06cc\u0646 \u0641\u0627\u06cc\u0644 \u0628\u0627 \u0641\u0627\u06cc\u0644 \u0627\u06cc\u0646 \u06cc\u0627\u062f\u062f\u0627\u0634\u062a \u06cc\u06a9\u06cc \u0646\u06cc\u0633\u062a.",
      )
      // The divider gets a fixed 320.dp width rather than filling the column.
      PartialDivider(partial = previewPartial, modifier = Modifier.width(320.dp))
    }
  }
}
