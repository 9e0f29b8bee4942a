/*
 * Renders one upload-queue entry as a card whose layout depends on the item's status.
 * UploadQueueCard keeps a clock value, builds the body text from the item, progress and that
 * clock, then hands off to the queued, uploading or failed card. All three wrap their content in
 * UploadShell, with a CardHeader pill on top and a BodyLine beneath. The failed card keeps its own
 * dialog flag, so onDiscard runs only after the user confirms in DiscardConfirmDialog, while
 * onRetry runs straight from its button.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.upload.UploadProgress
import ir.belrivel.notes.upload.UploadQueueItem
import ir.belrivel.notes.upload.UploadStatus

import kotlinx.coroutines.delay

/** Card for a voice-note upload in the queue. One card, three faces:
 *   - [UploadStatus.Queued] — indeterminate sway plus the body line.
 *   - [UploadStatus.Uploading] — chip from [uploadChipLabel]; a percent bar once
 *     [UploadProgress.percent] is known, the indeterminate sway before that.
 *   - [UploadStatus.Failed] — status pill plus inline Retry / Discard actions, with a
 *     confirm dialog before discarding. */
@Composable
fun UploadQueueCard(
    item: UploadQueueItem,
    onRetry: () -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier = Modifier,
    progress: UploadProgress? = null,
) {
    // Refresh `now` whenever the status or the progress update time changes; while an upload
    // is still sending, tick once more after 15 s so the body text doesn't go stale.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keying on status and updatedAt restarts the effect whenever either changes, which cancels
    // any pending delay, so the re-tick only happens after a quiet spell with no new progress.
    LaunchedEffect(item.status, progress?.updatedAt) {
        now.longValue = System.currentTimeMillis()
        // No re-tick is scheduled when the item isn't uploading, no progress has been reported, or
        // every byte is already sent.
        if (item.status != UploadStatus.Uploading || progress == null || progress.allSent) return@LaunchedEffect
        delay(UploadProgress.STALL_MS)
        // This is a single extra tick: after it the effect ends, and `now` stays fixed until a key
        // changes again.
        now.longValue = System.currentTimeMillis()
    }
    // Reading `now.longValue` here makes this composable recompose when the effect writes a new
    // time, so the body text is rebuilt.
    val body = uploadCardBody(item, progress, now.longValue)
    // Each status maps to its own card, and the caller's modifier is passed through so it lands on
    // the shared shell.
    when (item.status) {
        UploadStatus.Queued -> QueuedCard(body, modifier)
        UploadStatus.Uploading -> UploadingCard(
            body = body,
            progress = progress,
            modifier = modifier,
        )
        // Failed owns its two-step discard confirm locally.
        UploadStatus.Failed -> FailedUploadCard(
            item = item,
            body = body,
            onRetry = onRetry,
            onDiscard = onDiscard,
            modifier = modifier,
        )
    }
}

/**
 * The queued face ignores progress and always shows the sway with a muted pill.
 */
@Composable
private fun QueuedCard(body: String, modifier: Modifier) {
    UploadShell(modifier) {
        CardHeader {
            StatusPill("در صف", PillKind.Muted)
        }
        UploadSway()
        BodyLine(body)
    }
}

@Composable
private fun UploadingCard(body: String, progress: UploadProgress?, modifier: Modifier) {
    // A null progress or a null percent both give null, which picks the sway; for example, percent
    // 42 picks the bar at 42%.
    val determinate = progress?.percent
    UploadShell(modifier) {
        CardHeader {
            // The chip label is derived from progress, and progress may still be null here.
            StatusPill(uploadChipLabel(progress), PillKind.Run)
        }
        if (determinate == null) {
            // No percent yet: show the indeterminate sway.
            UploadSway()
        } else {
            // Determinate bar once a percent is known.
            UploadProgressBar(determinate)
        }
        BodyLine(body)
    }
}

@Composable
private fun UploadProgressBar(percent: Int) {
    // Animate the accent fill toward the new fraction.
    val target = (percent / 100f).coerceIn(0f, 1f)
    // When percent changes mid-animation, the animation retargets from the current animated value
    // rather than jumping.
    val fraction by animateFloatAsState(
        targetValue = target,
        animationSpec = tween(durationMillis = 300, easing = FastOutSlowInEasing),
        label = "uploadProgress",
    )
    // This outer box is the 4 dp track, and the 99 dp corner radius rounds its ends fully.
    Box(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .height(4.dp)
            .clip(RoundedCornerShape(99.dp))
            .background(DirD.accentWeak),
    ) {
        // The fill's width is `fraction` times the track width, so a fraction of 0 draws nothing.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraction)
                .fillMaxHeight()
                .clip(RoundedCornerShape(99.dp))
                .background(DirD.accent),
        )
    }
}

@Composable
private fun UploadSway() {
    // Indeterminate progress sway.
    SwayBar(Modifier.padding(top = 12.dp), thickness = 4.dp, track = DirD.accentWeak, fill = DirD.accent)
}

@Composable
private fun FailedUploadCard(
    item: UploadQueueItem,
    body: String,
    onRetry: () -> Unit,
    onDiscard: () -> Unit,
    modifier: Modifier,
) {
    // Two-step discard: the delete button opens this confirm; only its confirm action calls onDiscard.
    var confirmDiscard by remember { mutableStateOf(false) }
    UploadShell(modifier) {
        CardHeader {
            // A skipped item, one awaiting a plan, gets a muted pill instead of the error style;
            // the wording comes from failedPillLabel in both cases.
            val isSkipped = item.awaitsPlan
            val pill = failedPillLabel(item)
            StatusPill(pill, if (isSkipped) PillKind.Muted else PillKind.Bad)
        }
        BodyLine(body)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val primary = failedActionLabel(item)
            // Retry calls onRetry directly, with no confirmation, and its label varies with the
            // item.
            AppButton(primary, kind = BtnKind.Primary, compact = true, onClick = onRetry)
            // Delete only raises the local flag; nothing is removed at this step.
            AppButton("حذف", kind = BtnKind.Ghost, compact = true, onClick = { confirmDiscard = true })
        }
    }
    // The dialog is composed after the shell and outside it, and only while the flag is set.
    if (confirmDiscard) {
        // onConfirm clears the flag before calling onDiscard, so the dialog closes even if the
        // item stays in the list.
        DiscardConfirmDialog(
            isWholeVideo = item.isWholeVideo,
            onConfirm = { confirmDiscard = false; onDiscard() },
            onDismiss = { confirmDiscard = false },
        )
    }
}

@Composable
private fun DiscardConfirmDialog(
    isWholeVideo: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With platform default width turned off, ConfirmDialog sizes itself; back presses and outside
    // taps go to onDismiss, which only clears the flag.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The message text depends on whether the whole video is affected, via discardConfirmBody.
        ConfirmDialog(
            title = "حذف یادداشت صوتی؟",
            message = discardConfirmBody(isWholeVideo),
            confirmLabel = "بله، حذف کن",
            destructive = true,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
        )
    }
}

/** Shared card chrome for all three faces. */
@Composable
private fun UploadShell(modifier: Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // The caller's modifier comes first, and the 6 dp vertical padding sits outside the clip and
    // background, so the gap between cards stays unpainted; the 14 dp inner padding applies after
    // the border.
    Column(
        modifier = modifier
            .padding(vertical = 6.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(DirD.surface, shape)
            .border(1.dp, DirD.aline, shape)
            .padding(14.dp),
    ) { content() }
}

@Composable
private fun CardHeader(trailing: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the title all width the trailing pill leaves free, so a long title is cut
        // with an ellipsis rather than squeezing the pill.
        Text(
            "یادداشت صوتی",
            style = AppType.noteTitle.copy(fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold),
            color = DirD.ink,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        trailing()
    }
}

@Composable
private fun BodyLine(body: String) {
    // Full width plus 8 dp top padding separates the body from the header, sway or bar above it.
    Text(
        body,
        style = AppType.snippet.copy(fontSize = 12.sp, lineHeight = 24.sp),
        color = DirD.ink2,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
    )
}
