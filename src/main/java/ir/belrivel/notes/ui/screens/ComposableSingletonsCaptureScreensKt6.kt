package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.util.fa

/**
 * The minute value is fixed at 23; fa formats it before the unit suffix.
 */
internal object ComposableSingletonsCaptureScreensKt6 {
  // Duration chip with the minute count in Persian digits
  val durationChip: @Composable () -> Unit = {
    Chip(fa(23) + " \u062f\u0642\u06cc\u0642\u0647", icon = AppIcons.clock)
  }
}
