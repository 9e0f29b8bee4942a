/*
 * Draws one status message line in the ink2 colour, using the snippet style shrunk to 12sp and set
 * 8dp below the content above it.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

internal object ComposableSingletonsNoteStatusRowsKt1 {
  @Composable
  operator fun invoke(msg: String) {
    // maxLines = 1 with Ellipsis cuts a long message to one line ending in an ellipsis, and
    // fillMaxWidth gives it the full row width first.
    Text(
      text = msg,
      modifier = Modifier
          .fillMaxWidth()
          .padding(top = 8.dp),
      color = DirD.ink2,
      style = AppType.snippet
          .copy(fontSize = 12.sp),
      overflow = TextOverflow.Ellipsis,
      maxLines = 1,
    )
  }
}
