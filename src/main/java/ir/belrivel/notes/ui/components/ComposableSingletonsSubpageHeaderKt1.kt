package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * scope is never used, and nothing is emitted into the row.
 */
internal object ComposableSingletonsSubpageHeaderKt1 {
  // Empty row content: the header shows no trailing actions by default.
  @Composable
  operator fun invoke(scope: RowScope) {
  }
}
