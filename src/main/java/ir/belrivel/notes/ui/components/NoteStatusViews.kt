/*
 * Renders the status screens a note passes through: a transcribing stage, an extracting stage that
 * shows the raw transcript as it arrives, and a failure or empty-speech stage with its actions.
 * The transcribing and failure screens go through CenteredStatus, which records its window
 * position and content height in layout callbacks and feeds them back as state to center the group
 * on the window. The extracting screen is a plain column instead. Icons come from StatusIconCircle
 * keyed by StatusTone, and each screen hands its seek position and key unchanged to
 * NoteAudioPlayer when an audio file is given. FailedOrEmptyStatusView derives its copy and
 * visible actions from its arguments, comparing the error text against AUDIO_GONE_MESSAGE to hide
 * retry and playback.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.posthog.android.replay.PostHogMaskModifier.postHogMask

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

import java.io.File

// Status screens for a note's processing stages (transcribing, extracting, failed / empty).
// The audio player sits directly under the status.

const val AUDIO_GONE_MESSAGE = "نسخه‌ی صوتی این یادداشت روی سرور نمانده، پس نمی‌شود دوباره پردازشش کرد."

// Failure / empty state copy.
private const val EMPTY_HEADING = "گفتاری در این صدا پیدا نشد"
/**
 * Replaces the failure reason entirely when the note is empty, so the reason code has no effect in
 * that case.
 */
private const val EMPTY_TIP = "میکروفون را نزدیک‌تر بگیر و در جای ساکت‌تری ضبط کن."
/**
 * Appended after a space to the reason text, and only when the note is not empty and the player is
 * actually shown.
 */
private const val AUDIO_KEPT = "صدای تو همین‌جاست و می‌توانی گوشش بدهی یا دوباره بفرستی."
private const val GENERIC_REASON = "مشکلی در پردازش پیش آمد."
/**
 * Keyed by reason code; a null or unlisted code falls back to GENERIC_REASON through the elvis at
 * the lookup, so "internal" produces the same text as an unknown code.
 */
private val FAILURE_REASONS = mapOf(
    "stt_rejected_audio" to "این فایل صوتی قابل پردازش نبود.",
    "stt_unavailable" to "سرویس تبدیل صدا در دسترس نبود.",
    "internal" to GENERIC_REASON,
)

/**
 * Read both as the column's vertical padding and, doubled, in the offset bound, so the bound
 * always matches the space the padding takes.
 */
private val STATUS_VERTICAL_PADDING = 40.dp

// Foreground ink for the muted (empty-state) icon, a blue-gray.
private val MutIconInk = Color(0xFF626B79)

/** Vertically centers [content] optically (as if the status bar weren't there) and
 *  never lets the whole group overflow — it scrolls instead. */
@Composable
private fun CenteredStatus(
    icon: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // The group gets bottom padding equal to the slot's top offset in the window (clamped to
    // the free space), so it centers on the screen rather than inside the slot.
    val density = LocalDensity.current
    // Zero starting values mean the first frame is laid out with no offset; the layout callbacks
    // then write real values, and the state change recomposes with corrected padding.
    var anchorTopPx by remember { mutableFloatStateOf(0f) }
    // Holds the group's height without its bottom padding, because onGloballyPositioned sits after
    // padding in the chain and measures only the wrapped content.
    var contentHeightPx by remember { mutableIntStateOf(0) }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { anchorTopPx = it.positionInWindow().y }
    ) {
        val maxH = maxHeight
        // Largest offset that still fits. For example, with density 1, a 700 dp slot and 300 px of
        // content, this is 700 − 80 − 300 = 320 px; content taller than 620 px makes it negative.
        val maxTopPx = with(density) { (maxH - STATUS_VERTICAL_PADDING * 2).toPx() } - contentHeightPx
        val topPaddingDp = with(density) {
            // coerceAtLeast(0f) keeps the range valid, since coerceIn throws when its maximum is
            // below its minimum. A negative bound yields zero padding and leaves the overflow to
            // the scroll.
            anchorTopPx.coerceIn(0f, maxTopPx.coerceAtLeast(0f)).toDp()
        }
        // Scrolls only when the content plus padding exceeds the slot; otherwise the inner
        // min-height column exactly fills it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // heightIn(min = maxH) makes this column at least as tall as the viewport so
            // Arrangement.Center has room to center. Taller content grows it instead, and the
            // outer scroll takes over.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = maxH)
                    .padding(horizontal = 32.dp, vertical = STATUS_VERTICAL_PADDING),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Bottom padding equal to the slot's top offset A centers the group on the window.
                // In a slot of height H starting at A, centering content c plus A puts its middle
                // at A + (H − c − A)/2 + c/2 = (A + H)/2, the window's midpoint when the slot
                // reaches the bottom.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = topPaddingDp)
                        .onGloballyPositioned { contentHeightPx = it.size.height },
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    icon()
                    content()
                }
            }
        }
    }
}

/** Soft accent/fail/mut icon disc. Pass [icon] for a logo mark, or a null [icon] for a spinner. */
@Composable
internal fun StatusIconCircle(icon: ImageVector?, tone: StatusTone, size: Dp = 24.dp) {
    // Each tone maps to a background and foreground pair; the foreground tints the icon or the
    // spinner alike.
    val (bg, fg) = when (tone) {
        StatusTone.Accent -> DirD.accentWeak to DirD.accent
        StatusTone.Fail -> DirD.failWeak to DirD.fail
        StatusTone.Mut -> DirD.surface2 to MutIconInk
    }
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner is drawn 2 dp smaller than an icon of the same size, while the disc itself
        // stays fixed at 56 dp.
        if (icon != null) AppIcon(icon, size, fg)
        else CircularProgressIndicator(Modifier.size(size - 2.dp), color = fg, strokeWidth = 2.dp)
    }
}

// Shared type for the status screens' two-tone body copy.
private val StatusTitle = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold)
private val StatusText = AppType.snippet.copy(fontSize = 13.5.sp, lineHeight = 25.6.sp)

/**
 * Stage-one screen with an accent spark icon, the step label, an indeterminate SwayBar, and the
 * player only when a local audio file exists.
 */
@Composable
fun TranscribingStatusView(
    audioFile: File?,
    seekToMs: Int? = null,
    seekKey: Int = 0,
) {
    CenteredStatus(
        icon = { StatusIconCircle(AppIcons.spark, StatusTone.Accent) },
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "در حال پیاده‌سازی…",
                style = StatusTitle,
                color = DirD.ink,
                textAlign = TextAlign.Center,
            )
            Text(
                "مرحله ۱ از ۲",
                style = AppType.chip.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                color = DirD.accent,
                modifier = Modifier.padding(top = 4.dp),
                softWrap = false,
                maxLines = 1,
            )
        }
        SwayBar(Modifier.widthIn(max = 220.dp))
        Text(
            "صدا در حال تبدیل به متن است؛ می‌توانی صفحه را ببندی، آماده که شد خبرت می‌کنیم.",
            style = StatusText,
            color = DirD.ink2,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 300.dp),
        )
        // Without a file no player is shown at all, and the seek arguments are ignored.
        if (audioFile != null) {
            NoteAudioPlayer(
                file = audioFile,
                modifier = Modifier.fillMaxWidth().widthIn(max = 320.dp),
                seekRequestMs = seekToMs,
                seekRequestKey = seekKey,
            )
        }
    }
}

/**
 * Stage-two screen: a bordered card with the step label and SwayBar, then the player, then the raw
 * transcript split into paragraphs. Unlike the other two screens it does not center or scroll
 * itself.
 */
@Composable
fun ExtractingStatusView(
    transcript: String,
    file: File?,
    seekRequestMs: Int? = null,
    seekRequestKey: Int = 0,
) {
    // Blank-line separated paragraphs of the raw transcript.
    val paragraphs = remember(transcript) {
        // Splits only on runs of two or more newlines, so single line breaks stay inside a
        // paragraph. For example, "a\n\n\nb\n\n " gives "a", "b" and " ", and trimming and
        // filtering leave "a" and "b"; an empty transcript gives one blank piece and so an empty
        // list.
        transcript.split(Regex("\n{2,}")).map { it.trim() }.filter { it.isNotBlank() }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        val statusShape = Shapes.card
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(statusShape)
                .background(DirD.surface, statusShape)
                .border(1.dp, DirD.line, statusShape)
                .padding(12.dp),
        ) {
            Column {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    AppIcon(AppIcons.spark, 14.dp, DirD.accent)
                    Text(
                        "در حال جمع‌بندی…",
                        style = AppType.md.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                        color = DirD.ink,
                        softWrap = false,
                        maxLines = 1,
                    )
                    Text(
                        "مرحله ۲ از ۲",
                        style = AppType.chip.copy(fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
                        color = DirD.accent,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                SwayBar(Modifier.padding(top = 10.dp))
                Text(
                    "خلاصه، عنوان و کارها در حال ساخته شدن‌اند",
                    style = AppType.snippet.copy(fontSize = 11.5.sp, lineHeight = 20.7.sp),
                    color = DirD.ink2,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
        // This player gets no width cap, unlike the centered screens, and follows the parent
        // column's full width.
        if (file != null) NoteAudioPlayer(file = file, seekRequestMs = seekRequestMs, seekRequestKey = seekRequestKey)
        Text(
            "متن اولیه",
            style = AppType.md.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold),
            color = DirD.ink,
            modifier = Modifier.padding(top = 10.dp),
            softWrap = false,
            maxLines = 1,
        )
        // postHogMask marks the transcript for masking in PostHog session replay; the selection
        // container lets the user copy across paragraphs.
        SelectionContainer(modifier = Modifier.postHogMask()) {
            // An empty list, from an empty or whitespace-only transcript, shows the placeholder
            // line in the muted ink.
            if (paragraphs.isEmpty()) {
                Text("متن هنوز نرسیده است…", style = RawTranscriptText, color = DirD.ink3)
            } else {
                Column(horizontalAlignment = Alignment.Start) {
                    paragraphs.forEach { p ->
                        Text(
                            p,
                            style = RawTranscriptText,
                            color = RawTranscriptInk,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                    }
                }
            }
        }
    }
}

private val RawTranscriptText = AppType.body.copy(fontSize = 13.sp, lineHeight = 26.sp)
private val RawTranscriptInk = Color(0xFF5D6777)

/**
 * Failure / empty state: status icon, heading and reason copy, the audio player when the
 * recording is still available, the technical [error] if any, then whichever actions apply.
 *
 *  - Retry ([onRetry]) and the player are hidden when [error] is [AUDIO_GONE_MESSAGE];
 *    [retrying] swaps the retry label and disables the button.
 *  - [appendLabel] non-null: an appended recording is in progress — shows a spinner row with it.
 *  - otherwise [onRetryAppend] non-null: the appended recording wasn't added — offers a retry.
 *  - otherwise [onRecord] non-null: offers to add a recording to this note.
 *  - Delete is always offered.
 */
@Composable
fun FailedOrEmptyStatusView(
    isEmpty: Boolean,
    reason: String?,
    audioFile: File?,
    onRetry: (() -> Unit)?,
    onRecord: (() -> Unit)?,
    onDelete: () -> Unit,
    appendLabel: String? = null,
    onRetryAppend: (() -> Unit)? = null,
    retrying: Boolean = false,
    error: String = "",
    seekToMs: Int? = null,
    seekKey: Int = 0,
) {
    // Exact string equality with the shared constant, so callers must pass AUDIO_GONE_MESSAGE
    // itself for retry and playback to be hidden.
    val audioGone = error == AUDIO_GONE_MESSAGE
    val showPlayer = audioFile != null && !audioGone
    val canRetry = onRetry != null && !audioGone
    // Example: reason "stt_unavailable" with an audio file, isEmpty false and an empty error gives
    // that code's sentence, a space, then AUDIO_KEPT. The same inputs with isEmpty true give only
    // EMPTY_TIP.
    var text = FAILURE_REASONS[reason] ?: GENERIC_REASON
    if (isEmpty) text = EMPTY_TIP
    else if (showPlayer) text = "$text $AUDIO_KEPT"
    // The empty case also switches the icon to a muted mic at 24 dp, and a failure gets a close
    // mark in the fail tone at 22 dp.
    val heading = if (isEmpty) EMPTY_HEADING else "آماده‌سازی این یادداشت ناموفق بود"
    CenteredStatus(
        icon = {
            StatusIconCircle(
                icon = if (isEmpty) AppIcons.mic else AppIcons.close,
                tone = if (isEmpty) StatusTone.Mut else StatusTone.Fail,
                size = if (isEmpty) 24.dp else 22.dp,
            )
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                heading,
                style = StatusTitle,
                color = DirD.ink,
                textAlign = TextAlign.Center,
            )
            Text(
                text,
                style = StatusText,
                color = DirD.ink2,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp).widthIn(max = 300.dp),
            )
        }
        // Repeating the null check on audioFile gives the smart cast that the file parameter
        // needs; showPlayer alone would not.
        if (audioFile != null && showPlayer)
            NoteAudioPlayer(
                file = audioFile, modifier = Modifier.fillMaxWidth().widthIn(max = 320.dp),
                seekRequestMs = seekToMs, seekRequestKey = seekKey,
            )
        // Any non-blank error is shown, including AUDIO_GONE_MESSAGE itself, which then serves as
        // the visible explanation for the missing retry.
        if (error.isNotBlank()) {
            // Technical cause of the failure, under the user-facing copy.
            Text(
                error,
                style = AppType.snippet.copy(fontSize = 12.5.sp, lineHeight = 23.75.sp),
                color = DirD.fail,
                textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 300.dp),
            )
        }
        Column(
            modifier = Modifier.fillMaxWidth().widthIn(max = 320.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // canRetry already includes onRetry != null, but copying into a local val is what lets
            // the lambda be passed as a non-null onClick.
            val retry = if (canRetry) onRetry else null
            if (retry != null)
                // While retrying the button stays visible with the alternate label and is
                // disabled, so repeated taps don't resend.
                AppButton(
                    text = if (retrying) "در حال ارسال دوباره…" else "تلاش دوباره",
                    modifier = Modifier.fillMaxWidth(),
                    kind = BtnKind.Primary,
                    enabled = !retrying,
                    onClick = retry,
                )
            // Only the first matching branch renders: an in-progress append hides the append retry
            // and record buttons even when their callbacks are set, and if all three are null
            // nothing appears here.
            when {
                // An appended recording is still being processed.
                appendLabel != null ->
                    Row(
                        Modifier.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = DirD.accent,
                            strokeWidth = 1.5.dp,
                        )
                        Text(
                            appendLabel,
                            color = DirD.accent,
                            style = AppType.snippet.copy(fontSize = 12.5.sp),
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                // The appended recording wasn't added; offer a retry.
                onRetryAppend != null -> {
                    // Failure notice shown above the append retry button; that button has no
                    // disabled state of its own.
                    Text(
                        "این ضبط اضافه نشد",
                        color = DirD.fail,
                        textAlign = TextAlign.Center,
                        style = AppType.snippet.copy(fontSize = 12.5.sp),
                    )
                    AppButton(
                        text = "تلاش دوباره",
                        modifier = Modifier.fillMaxWidth(),
                        kind = BtnKind.Primary,
                        onClick = onRetryAppend,
                    )
                }
                onRecord != null -> {
                    AppButton(
                        text = "افزودن صدا به همین یادداشت",
                        modifier = Modifier.fillMaxWidth(),
                        kind = BtnKind.Primary,
                        icon = AppIcons.mic,
                        onClick = onRecord,
                    )
                }
            }
            // Delete comes last, in the ghost danger style.
            AppButton(
                text = "حذف یادداشت",
                modifier = Modifier.fillMaxWidth(),
                kind = BtnKind.GhostDanger,
                onClick = onDelete,
            )
        }
    }
}
