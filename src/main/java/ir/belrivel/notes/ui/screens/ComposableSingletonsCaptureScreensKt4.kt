/*
 * Supplies a ColumnScope composable lambda, held once in an object, so a caller's Column can place
 * a dimmed caption above four icon-and-label cells. Each cell gets weight 1f, so the row's width
 * minus the three 12 dp gaps is split evenly; for example, a 360 dp row leaves 324 dp, or 81 dp
 * per cell.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.components.AppGridCell
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

internal object ComposableSingletonsCaptureScreensKt4 {
  // Bottom sheet content: caption followed by a row of equally weighted source cells
  val captureSheetContent: @Composable ColumnScope.() -> Unit = {
    Text(
      "\u0647\u0645\u200c\u0631\u0633\u0627\u0646\u06cc \u0635\u062f\u0627 \u0628\u0627\u2026",
      color = DirD.ink2,
      style = AppType.sm
    )
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
      // Only this first cell passes true as the third argument, while the other three leave that
      // parameter at its default.
      AppGridCell(AppIcons.mic, "\u0622\u0648\u0627\u0698\u0647", true, Modifier.weight(1f))
      // weight resolves against the Row's scope, not the outer ColumnScope, because the Row lambda
      // is the nearer receiver.
      AppGridCell(AppIcons.note, "\u067e\u06cc\u0627\u0645\u200c\u0631\u0633\u0627\u0646", modifier = Modifier.weight(1f))
      AppGridCell(AppIcons.`import`, "\u062f\u0631\u0627\u06cc\u0648", modifier = Modifier.weight(1f))
      AppGridCell(AppIcons.more, "\u0628\u06cc\u0634\u062a\u0631", modifier = Modifier.weight(1f))
    }
  }
}
