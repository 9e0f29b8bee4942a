/*
 * Builds a confirmation dialog for discarding an unsent recording. takeLengthLabel turns a length
 * in seconds into a Persian length phrase, discardTakeCopy puts that phrase into the title,
 * message and button labels picked by DiscardKind, and the kind-keyed DiscardTakeDialog passes
 * this copy to the generic overload, which draws it. The generic overload fades and scales its
 * card in and gives onKeep to the scrim as its dismiss handler. Its destructive button stays
 * disabled until DISCARD_ARM_MS has passed since the dialog entered composition.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.fa

import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Whole seconds are shown below one minute, rounded minutes below one hour, and hours plus
 * leftover minutes above that. For example, 89.6 s rounds to 90 and gives 2 minutes, because 1.5
 * rounds up.
 */
fun takeLengthLabel(sec: Double): String {
    // Clamped to at least 1, so a take shorter than half a second, or a non-positive value, reads
    // as one second rather than zero.
    val t = max(1L, sec.roundToLong())
    if (t < 60) return "${fa(t)} ثانیه‌ای"
    // Rounding to minutes can reach 60. For example, 3599 s gives 59.98, which rounds to 60 and so
    // falls through to the hour branch as exactly one hour.
    val mins = (t.toDouble() / 60).roundToLong()
    if (mins < 60) return "${fa(mins)} دقیقه‌ای"
    // For example, 150 minutes gives h = 2 and m = 30. When m is 0, the minutes clause is left
    // out.
    val h = mins / 60; val m = mins % 60
    return if (m == 0L) "${fa(h)} ساعته" else "${fa(h)} ساعت و ${fa(m)} دقیقه‌ای"
}

/**
 * The length phrase is placed inside each message, and the arguments fill title, message, confirm
 * and keep in that order. Exit and Leave share one confirm label but differ in their keep label.
 */
fun discardTakeCopy(kind: DiscardKind, sec: Double): DiscardTakeCopy {
    val len = "ضبط ${takeLengthLabel(sec)}"
    return when (kind) {
        DiscardKind.Delete -> DiscardTakeCopy("این ضبط برای همیشه پاک شود؟",
            "$len شما هنوز ارسال نشده و فقط روی همین دستگاه است.",
            "بله، برای همیشه پاکش کن", "نه، نگهش دار")
        DiscardKind.ReRecord -> DiscardTakeCopy("ضبط فعلی پاک شود؟",
            "برای ضبط دوباره، $len فعلی پاک می‌شود.",
            "پاکش کن و دوباره ضبط کن", "نه، نگهش دار")
        DiscardKind.Exit -> DiscardTakeCopy("خروج و حذف ضبط؟",
            "$len تا اینجا هنوز ارسال نشده و با خروج پاک می‌شود.",
            "خروج و حذف ضبط", "ادامه ضبط")
        DiscardKind.Leave -> DiscardTakeCopy("از بازبینی خارج می‌شید؟",
            "$len شما هنوز ارسال نشده و با خروج برای همیشه پاک می‌شود.",
            "خروج و حذف ضبط", "ادامه بازبینی")
    }
}

/**
 * The delay in milliseconds before the destructive button is enabled.
 */
const val DISCARD_ARM_MS = 1000L

/** Centered discard-confirmation dialog whose copy is picked by [kind]. */
@Composable
fun DiscardTakeDialog(kind: DiscardKind, sec: Double, onConfirm: () -> Unit, onKeep: () -> Unit) {
    // All four labels come from the copy, so the generic overload's default keep label is never
    // used on this path.
    val texts = discardTakeCopy(kind, sec)
    DiscardTakeDialog(texts.title, texts.message, texts.confirm, texts.keep, onConfirm, onKeep)
}

/**
 * The generic overload: arbitrary [title]/[message]/button labels, for prompts whose copy doesn't
 * fit a [DiscardKind]. The kind-keyed overload above is a thin wrapper over this.
 */
@Composable
fun DiscardTakeDialog(
    title: String, message: String, confirmLabel: String,
    keepLabel: String = "نه، نگهش دار", onConfirm: () -> Unit, onKeep: () -> Unit,
) {
    // Own enter animation; destructive → warn icon.
    var visible by remember { mutableStateOf(false) }
    // The destructive confirm can't be tapped for DISCARD_ARM_MS after it appears, so a reflexive
    // tap on the opening frame can't hard-delete a recording.
    var armed by remember { mutableStateOf(false) }
    // Flipping visible after the first composition lets animateFloatAsState run from 0 to 1
    // instead of starting at its end value.
    LaunchedEffect(Unit) { visible = true }
    // The arming delay runs in its own effect, so it is timed separately from the 250 ms enter
    // animation. Both remembered flags reset if the dialog leaves composition and returns.
    LaunchedEffect(Unit) { delay(DISCARD_ARM_MS); armed = true }
    val a by animateFloatAsState(if (visible) 1f else 0f, tween(250, easing = LinearOutSlowInEasing), label = "discardEnter")
    // The scrim is drawn before the centered box, so the card sits above it. Its dismiss handler
    // is onKeep, so backing out keeps the recording.
    Scrim(onDismiss = onKeep, color = DirD.scrim)
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        DialogCard(
            Modifier.graphicsLayer { alpha = a; val s = 0.96f + 0.04f * a; scaleX = s; scaleY = s },
        ) {
            Box(
                Modifier.padding(bottom = 12.dp).size(48.dp).background(DirD.noticeWeak, CircleShape),
                contentAlignment = Alignment.Center,
            ) { AppIcon(AppIcons.warning, 24.dp, DirD.notice) }
            Text(title, Modifier.fillMaxWidth(), color = DirD.ink, textAlign = TextAlign.Center,
                style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold))
            Text(message, Modifier.fillMaxWidth().padding(top = 6.dp), color = DirD.ink2,
                textAlign = TextAlign.Center,
                style = AppType.sm.copy(fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 25.sp))
            val pillShape = RoundedCornerShape(12.dp)
            // A tinted, bordered pill that repeats the irreversibility warning under the message.
            Row(
                Modifier.fillMaxWidth().padding(top = 12.dp)
                    .background(DirD.noticeWeak, pillShape)
                    .border(1.dp, DirD.noticeLine, pillShape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(AppIcons.alertCircle, 16.dp, DirD.notice)
                Text("این کار غیرقابل برگشت است.", color = DirD.notice,
                    style = AppType.sm.copy(fontSize = 12.5.sp, fontWeight = FontWeight.Bold))
            }
            // Two full-width actions: keep (primary) stacked above the destructive confirm, which
            // stays disabled until it arms after DISCARD_ARM_MS.
            Column(
                Modifier.fillMaxWidth().padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The keep action is always enabled and listed first, so it is the immediately
                // tappable choice.
                AppButton(keepLabel, Modifier.fillMaxWidth(), BtnKind.Primary, onClick = onKeep)
                AppButton(confirmLabel, Modifier.fillMaxWidth(), BtnKind.DangerSolid,
                    enabled = armed, onClick = onConfirm)
            }
        }
    }
}
