/*
 * Stores one composable lambda, reused from a single object instance, that draws the more icon at
 * 20 dp tinted with the ink color.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.theme.DirD

internal object ComposableSingletonsCaptureScreensKt3 {
  val moreIcon: @Composable () -> Unit = {
    AppIcon(AppIcons.more, 20.dp, DirD.ink)
  }
}
