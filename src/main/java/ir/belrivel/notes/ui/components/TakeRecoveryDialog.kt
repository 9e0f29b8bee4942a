/*
 * Shows a prompt for an interrupted recording still on the device, letting the user recover it,
 * postpone it, or delete it after confirming. TakeRecoveryDialog holds one flag that swaps the
 * window's content between RecoveryCard and DiscardTakeDialog, so the confirmation replaces the
 * card instead of opening a second window. RecoveryCard fades and scales itself in and builds its
 * text through takeRecoveryMessage. A back press, an outside tap and a scrim tap all lead to
 * onLater.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.clockLabel
import ir.belrivel.notes.util.jalaliDayMonth

/** Builds the recovery message: »ضبط <len>، <جلالی> ساعت <HH:MM>. هنوز روی همین دستگاه است.« */
fun takeRecoveryMessage(seconds: Double, startedAt: Long): String {
    // Length, Jalali day and month, and clock time come from helper functions. seconds is a
    // Double, so a caller holding an Int, as RecoveryCard does, converts it first.
    return "ضبط " + takeLengthLabel(seconds) + "، " +
            jalaliDayMonth(startedAt) + " ساعت " + clockLabel(startedAt) +
            ". هنوز روی همین دستگاه است."
}

/**
 * بازیابی ضبط قطع‌شده‌ای که هنوز روی دستگاه است. حذف آن فقط با تأیید
 * کاربر انجام می‌شود.
 */
@Composable
fun TakeRecoveryDialog(
    seconds: Int,
    startedAt: Long,
    onRecover: () -> Unit,
    onLater: () -> Unit,
    onDelete: () -> Unit,
) {
    // Plain remember, so the flag resets to false whenever this composable leaves composition.
    // False shows the card, and true shows the delete confirmation.
    var confirmDelete by remember { mutableStateOf(false) }

    // A back press or a tap outside counts as later and never as delete. Platform default width is
    // off so the content can fill the window and draw its own scrim.
    Dialog(
        onDismissRequest = onLater,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        if (confirmDelete) {
            // The flag is cleared before onDelete runs, so if the caller keeps this dialog shown,
            // it falls back to the card. onKeep only returns to the card and deletes nothing.
            DiscardTakeDialog(
                kind = DiscardKind.Delete,
                sec = seconds.toDouble(),
                onConfirm = { confirmDelete = false; onDelete() },
                onKeep = { confirmDelete = false },
            )
        } else {
            // onDeleteAsk only switches to the confirmation. The card itself never calls onDelete.
            RecoveryCard(
                seconds = seconds,
                startedAt = startedAt,
                onRecover = onRecover,
                onLater = onLater,
                onDeleteAsk = { confirmDelete = true },
            )
        }
    }
}

@Composable
private fun RecoveryCard(
    seconds: Int,
    startedAt: Long,
    onRecover: () -> Unit,
    onLater: () -> Unit,
    onDeleteAsk: () -> Unit,
) {
    // Starts false and flips after the first composition, so the alpha animates from 0 to 1 over
    // 250 ms. Returning from the delete confirmation brings this card back into composition, which
    // replays the entry animation.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { visible = true }
    val enterAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(250, easing = LinearOutSlowInEasing),
        label = "recoveryEnter",
    )

    // A tap on the scrim behaves like the later button.
    Scrim(onDismiss = onLater, color = DirD.scrim)
    Box(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        DialogCard(
            modifier = Modifier.graphicsLayer {
                alpha = enterAlpha
                // Scale follows alpha: 0.96 at alpha 0, 0.98 at 0.5, and 1.0 when fully shown, so
                // the card grows slightly while fading in.
                scaleX = 0.96f + 0.04f * enterAlpha
                scaleY = 0.96f + 0.04f * enterAlpha
            },
        ) {
            Box(
                Modifier
                    .padding(bottom = 12.dp)
                    .size(48.dp)
                    .background(DirD.accentWeak, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(AppIcons.history, size = 24.dp, tint = DirD.accent)
            }
            Text(
                "یک ضبط ارسال‌نشده پیدا شد",
                style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                color = DirD.ink,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // The Int seconds is widened to Double, so the label formats whole seconds only.
            Text(
                takeRecoveryMessage(seconds.toDouble(), startedAt),
                style = AppType.sm.copy(fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 25.sp),
                color = DirD.ink2,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
            )

            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AppButton("بازیابی", Modifier.fillMaxWidth(), kind = BtnKind.Primary, onClick = onRecover)
                AppButton("بعداً", Modifier.fillMaxWidth(), kind = BtnKind.Ghost, onClick = onLater)
                // Delete is a text link that only asks for confirmation. clip comes before
                // clickable so the ripple keeps the rounded shape, and the padding after clickable
                // enlarges the touch area. With softWrap off and one line, the label never breaks.
                Text(
                    "حذف این ضبط…",
                    style = AppType.sm.copy(fontSize = 12.5.sp, fontWeight = FontWeight.Medium),
                    color = DirD.fail,
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onDeleteAsk)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                )
            }
        }
    }
}
