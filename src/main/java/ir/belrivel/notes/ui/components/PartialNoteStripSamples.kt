/*
 * Fixed lambda that draws the sample partial note strips and divider.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

public object PartialNoteStripSamples {
  internal val content: @Composable () -> Unit = {
    PartialNoteStripSampleList()
  }
}
