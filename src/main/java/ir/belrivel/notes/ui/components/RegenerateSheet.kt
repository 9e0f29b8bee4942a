/*
 * Shows a sheet built on AppSheet that asks whether to regenerate a note. It has a title, an
 * explanation whose ending depends on bodyEdited, a primary button and a one-line dismiss link.
 * The button's spinner follows working, and the button calls onRegenerate directly. The link sends
 * onDismiss through the close function that AppSheet supplies.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

@Composable
fun RegenerateSheet(
  bodyEdited: Boolean,
  working: Boolean = false,
  onRegenerate: () -> Unit,
  onDismiss: () -> Unit,
) {
  // close comes from AppSheet. Only the dismiss link routes through it; the regenerate button does
  // not.
  AppSheet(onDismiss = onDismiss) { close ->
    Column(modifier = Modifier.fillMaxWidth()) {
      Text(
        "متن اصلاح شد",
        color = DirD.ink,
        style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
      )
      Spacer(Modifier.height(8.dp))
      Text(
        buildAnnotatedString {
          append(
            "متن یادداشت از نسخه\u200cی قبلی ساخته شده است. اگر بخواهید، از روی متن اصلاح\u200cشده دوباره ساخته می\u200cشود. این کار چند لحظه طول می\u200cکشد",
          )
          // With bodyEdited true, the sentence continues with a conjunction and an emphasized
          // clause. With false, it simply ends with a period.
          if (bodyEdited) append(" و ")
          if (bodyEdited) {
            // The darker ink and SemiBold weight set this clause apart from the surrounding ink2
            // text.
            withStyle(SpanStyle(color = DirD.ink, fontWeight = FontWeight.SemiBold)) {
              append("ویرایش\u200cهای دستی شما روی یادداشت بازنویسی می\u200cشود.")
            }
          } else append(".")
        },
        color = DirD.ink2,
        style = AppType.body.copy(fontSize = 13.sp, lineHeight = 24.7.sp),
      )
      Spacer(Modifier.height(20.dp))
      // enabled stays true, so only loading reflects an ongoing regeneration.
      AppButton(
        text = "بازسازی یادداشت",
        modifier = Modifier.fillMaxWidth(),
        kind = BtnKind.Primary,
        enabled = true,
        loading = working,
        onClick = onRegenerate,
      )
      // Padding after clickable lies inside the tap target, while the first top padding does not.
      // clip comes before clickable so the ripple follows Shapes.control.
      Text(
        "فعلا نه",
        modifier = Modifier
          .padding(top = 4.dp)
          .fillMaxWidth()
          .clip(Shapes.control)
          .clickable { close(onDismiss) }
          .padding(top = 8.dp, bottom = 8.dp),
        color = DirD.ink2,
        textAlign = TextAlign.Center,
        softWrap = false,
        maxLines = 1,
        style = AppType.body.copy(fontSize = 13.sp, fontWeight = FontWeight.Medium),
      )
    }
  }
}
