/*
 * Builds a bottom sheet, hosted by AppSheet, that says there are not enough minutes left and
 * offers to buy a plan. It first picks a title and body from kind and the optional durations, then
 * stacks a clock badge, both texts, a buy button and a dismiss link. Both actions hand their
 * callback to the close function that AppSheet passes in rather than calling it directly.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.formatMinutes

/** Sheet shown when there are not enough minutes left, offering to buy a plan.
 *
 *  The title and body depend on [kind]; for the "class" kind the body also
 *  names both durations when [needSec] and [haveSec] are given. */
@Composable
fun OutOfMinutesSheet(
    onDismiss: () -> Unit,
    onBuy: () -> Unit,
    kind: String = "default",
    needSec: Int? = null,
    haveSec: Int? = null,
) {
    // Any kind other than "class", including the default, gets the generic text whatever the
    // durations are. In the class branch, needSec 61 gives (61 + 59) / 60 = 2 minutes while
    // haveSec 119 gives 119 / 60 = 1, so the shown need is never below the real one and the shown
    // balance never above it.
    val (title, body) = when {
        kind != "class" -> "دقیقه‌ی کافی نداری" to
            "برای این ویس به دقیقه‌ی بیشتری نیاز داری. صدا ذخیره شده؛ بعد از خرید پلن، دوباره تلاش کن."
        // Both durations are required because the body formats each one. If either is null, the
        // class text falls back to the generic body. The need rounds up to whole minutes (as the
        // balance check does) and the balance rounds down.
        needSec != null && haveSec != null -> "جزوه و خلاصه‌ی این کلاس رو می‌خواید؟" to
            "این فایل ${formatMinutes((needSec + 59) / 60)} است و اعتبار باقیمانده شما ${formatMinutes(haveSec / 60)}. " +
            "فایل ذخیره شده؛ بعد از خرید پلن، دوباره بفرستیدش تا جزوه و خلاصه‌ش ساخته بشه."
        else -> "جزوه و خلاصه‌ی این کلاس رو می‌خواید؟" to
            "این کلاس از اعتبار باقیمانده شما طولانی‌تره. " +
            "فایل ذخیره شده؛ بعد از خرید پلن، دوباره بفرستیدش تا جزوه و خلاصه‌ش ساخته بشه."
    }

    // The close lambda is supplied by AppSheet; each action below passes its own callback into it.
    AppSheet(onDismiss = onDismiss) { close ->
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(8.dp))

            // The 56dp circle filled with accentWeak frames a 28dp clock icon centered inside it.
            Box(
                Modifier
                    .size(56.dp)
                    .background(DirD.accentWeak, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(AppIcons.clock, size = 28.dp, tint = DirD.accent)
            }
            Spacer(Modifier.height(16.dp))

            Text(title, color = DirD.ink, style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold))
            Spacer(Modifier.height(8.dp))
            // Capping the width at 320dp keeps the long body wrapping into a narrow centered
            // column even on wide screens.
            Text(
                body,
                color = DirD.ink2,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 320.dp),
                style = AppType.body.copy(fontSize = 13.sp, lineHeight = 25.sp),
            )
            Spacer(Modifier.height(24.dp))

            // The button is always enabled, since buying is the sheet's only primary action.
            AppButton(
                text = "خرید پلن",
                kind = BtnKind.Primary,
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
                onClick = { close(onBuy) },
            )
            // The clip comes before clickable so the press ripple stays within Shapes.control. The
            // vertical padding after clickable enlarges the touch area, while the top padding
            // before it lies outside that area.
            Text(
                "بعدا",
                color = DirD.ink2,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .padding(top = 8.dp)
                    .fillMaxWidth()
                    .clip(Shapes.control)
                    .clickable { close(onDismiss) }
                    .padding(vertical = 8.dp),
                style = AppType.body.copy(fontSize = 13.sp),
            )
        }
    }
}
