/*
 * Holds a single composable lambda, created once inside an object so every caller reuses the same
 * instance, that draws a fixed title string in the ink color and title style.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

internal object ComposableSingletonsCaptureScreensKt1 {
  // Title text of the new-note screen
  val newNoteTitle: @Composable () -> Unit = {
    Text(
      "\u06cc\u0627\u062f\u062f\u0627\u0634\u062a \u062c\u062f\u06cc\u062f",
      color = DirD.ink,
      style = AppType.appTitle
    )
  }
}
