/*
 * Row-scoped lambda that passes its RowScope to an empty content object, so it draws nothing.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

public object ComposableSingletonsPageHeaderKt {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    ComposableSingletonsPageHeaderKt1(this)
  }
}
