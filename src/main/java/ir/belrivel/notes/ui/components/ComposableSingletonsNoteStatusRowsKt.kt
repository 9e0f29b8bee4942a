/*
 * Wraps the status message Text composable as a lambda that takes the message string.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

public object ComposableSingletonsNoteStatusRowsKt {
  internal val lambda_1: @Composable (String) -> Unit = { msg ->
    ComposableSingletonsNoteStatusRowsKt1(msg)
  }
}
