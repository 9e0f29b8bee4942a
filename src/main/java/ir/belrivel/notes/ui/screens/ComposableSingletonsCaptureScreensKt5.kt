/*
 * Declares another object with its own newNoteTitle lambda, drawing the same escaped string, ink
 * color and app title style as the first object's lambda.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

internal object ComposableSingletonsCaptureScreensKt5 {
  val newNoteTitle: @Composable () -> Unit = {
    Text(
      "\u06cc\u0627\u062f\u062f\u0627\u0634\u062a \u062c\u062f\u06cc\u062f",
      color = DirD.ink,
      style = AppType.appTitle
    )
  }
}
