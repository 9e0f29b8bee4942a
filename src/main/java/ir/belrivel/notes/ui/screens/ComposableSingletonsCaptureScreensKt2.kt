/*
 * Keeps one composable lambda in an object so the same instance is reused, rendering a fixed
 * heading in the ink color at the md text style.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

internal object ComposableSingletonsCaptureScreensKt2 {
  val conversationTitle: @Composable () -> Unit = {
    Text(
      "\u06af\u0641\u062a\u06af\u0648",
      color = DirD.ink,
      style = AppType.md
    )
  }
}
