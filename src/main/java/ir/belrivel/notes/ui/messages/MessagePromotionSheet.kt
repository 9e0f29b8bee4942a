/*
 * Renders one ApiClient.MessageItem in an AppSheet as a label pill, a bold title, an optional
 * body, a full-width primary button and a tappable text below it. Only the button calls onPrimary.
 * The sheet's onDismiss and the text both call onLater, so the caller cannot tell dismissal from
 * deferral.
 */
package ir.belrivel.notes.ui.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppSheet
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

@Composable
fun MessagePromotionSheet(item: ApiClient.MessageItem, onPrimary: () -> Unit, onLater: () -> Unit) {
    AppSheet(onDismiss = onLater) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            LabelPill(item)
            Text(item.title, color = DirD.ink, style = AppType.md.copy(fontSize = 16.sp, lineHeight = 32.sp, fontWeight = FontWeight.Bold))
            // A blank or whitespace-only body adds no Text, so no empty 12 dp-spaced slot appears.
            if (item.body.isNotBlank()) {
                Text(item.body, color = DirD.ink2, style = AppType.sm.copy(fontWeight = FontWeight.Normal, lineHeight = 28.sp), maxLines = 4, overflow = TextOverflow.Ellipsis)
            }
            // A survey always gets its fixed label, even when ctaLabel is set. Otherwise ctaLabel
            // is used only when ctaUrl is also non-null, so a label with a null URL falls back to
            // the fixed default.
            val cta = when {
                item.kind == "survey" -> "شروع"
                item.ctaLabel != null && item.ctaUrl != null -> item.ctaLabel
                else -> "دیدم"
            }
            AppButton(cta, onClick = onPrimary, kind = BtnKind.Primary, block = true, modifier = Modifier.fillMaxWidth().padding(top = 4.dp))
            // Clip precedes clickable so the ripple follows the rounded shape, and the trailing
            // padding widens the tap area.
            Text(
                "بعدا در پیام‌ها می‌خوانم",
                color = DirD.ink2,
                style = AppType.sm.copy(fontWeight = FontWeight.SemiBold),
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onLater)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}
