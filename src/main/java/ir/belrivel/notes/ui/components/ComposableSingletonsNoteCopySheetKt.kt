/*
 * Holds two fixed row-scoped icon lambdas, each drawing one filled Material icon.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

public object ComposableSingletonsNoteCopySheetKt {
  /**
   * Copy icon; contentDescription is null, so the icon itself gives accessibility services no
   * label.
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.ContentCopy, contentDescription = null)
  }

  /**
   * Check icon, likewise without a content description.
   */
  internal val lambda_2: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Filled.Check, contentDescription = null)
  }
}
