/*
 * Draws NoteListSkeleton with no arguments and adds nothing else.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable

internal object ComposableSingletonsSkeletonKt1 {
  @Composable
  operator fun invoke() {
    NoteListSkeleton()
  }
}
