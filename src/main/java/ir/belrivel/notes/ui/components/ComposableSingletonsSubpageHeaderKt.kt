/*
 * Row-scoped lambda that hands its RowScope to an empty content object, so the subpage header row
 * gets nothing.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

public object ComposableSingletonsSubpageHeaderKt {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    ComposableSingletonsSubpageHeaderKt1(this)
  }
}
