/*
 * Exposes a fixed no-argument lambda that draws the accent status circle.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

public object ComposableSingletonsNoteStatusViewsKt {
  internal val lambda_1: @Composable () -> Unit = {
    ComposableSingletonsNoteStatusViewsKt1()
  }
}
