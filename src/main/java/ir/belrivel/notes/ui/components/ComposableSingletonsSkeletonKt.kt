/*
 * Fixed no-argument lambda that draws the note list skeleton.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

public object ComposableSingletonsSkeletonKt {
  internal val lambda_1: @Composable () -> Unit = {
    ComposableSingletonsSkeletonKt1()
  }
}
