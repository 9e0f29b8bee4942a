package ir.belrivel.notes.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.text.TextDirectionHeuristicsCompat

/** Provides a layout direction for [content] taken from the first strong
 *  character of [text]. */
@Composable
fun ContentDirection(text: String, content: @Composable () -> Unit) {
  // A template with no strong character, such as an empty or digits-only one, falls back to RTL
  // under FIRSTSTRONG_RTL.
  CompositionLocalProvider(LocalLayoutDirection provides contentLayoutDirection(text), content = content)
}

// First-strong rule: RTL when the first strong character is right-to-left.
internal fun contentLayoutDirection(text: String): LayoutDirection =
  if (TextDirectionHeuristicsCompat.FIRSTSTRONG_RTL.isRtl(text, 0, text.length)) LayoutDirection.Rtl
  else LayoutDirection.Ltr
