/*
 * Draws StatusIconCircle with a null first argument and the Accent tone.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsNoteStatusViewsKt1 {
  @Composable
  operator fun invoke() {
    StatusIconCircle(null, StatusTone.Accent)
  }
}
