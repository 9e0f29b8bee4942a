/*
 * Shows the progress screen for one queued recording while it is uploaded and then turned into a
 * note by the server. It reads four state flows (the upload outbox, the created-notes map keyed by
 * item id, per-item upload progress and the repository notes) and derives a status and per-stage
 * row states through makingRows. While a server stage is pending, it calls onRefresh every three
 * seconds. Once the note is Ready, it opens the note after a short pause. StepRow draws each stage
 * with a StepDot and either a percent-driven bar or the indeterminate SwayBar.
 */
package ir.belrivel.notes.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.ui.capture.RowState
import ir.belrivel.notes.ui.capture.makingRows
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.FlowFrame
import ir.belrivel.notes.ui.components.MinutesChip
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.upload.CreatedNotes
import ir.belrivel.notes.upload.UploadProgressBus
import ir.belrivel.notes.upload.UploadQueue
import ir.belrivel.notes.upload.effectiveStatus
import ir.belrivel.notes.util.fa
import kotlinx.coroutines.delay

/**
 * صفحهٔ «در حال ساخت»: ۱) ارسال فایل به سرور (+درصد) ۲)
 * تبدیل صدا به متن (سرور) ۳) ساخت خلاصه و کارها (سرور).
 *
 * همه‌چیز از دادهٔ واقعی (صف آپلود + یادداشت سرور + درصد پیشرفت) گرفته می‌شود.
 * وقتی سرور یادداشت را «آماده» کرد، مستقیم صفحهٔ جزئیات باز می‌شود.
 */
@Composable
fun MakingNoteScreen(
    itemId: String,
    compact: Boolean,
    homeLabel: String,
    minutesLeft: Int?,
    onLeave: () -> Unit,
    onOpenNote: (serverId: String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // دکمهٔ back دستگاه مستقیم به صفحهٔ اصلی می‌رود.
    BackHandler(onBack = onLeave)

    // Each collected flow recomposes the screen on change, so every value below is re-derived from
    // the latest queue, progress and note data.
    val outbox by UploadQueue.outbox.collectAsState()
    val created by CreatedNotes.map.collectAsState()
    val progress by UploadProgressBus.progress.collectAsState()
    val notes by NotesRepository.notes.collectAsState()

    // This is null once the item is no longer in the outbox; makingRows then gets a null queue
    // status and false for presence.
    val item = outbox.firstOrNull { it.id == itemId }
    val createdInfo = created[itemId]
    // This stays null until the server has created a note for this item, which keeps polling,
    // auto-open and the open-note button disabled.
    val serverId = createdInfo?.noteId
    // This is null either when there is no server id yet or when the repository has not loaded
    // that note.
    val serverNote = serverId?.let { id -> notes.firstOrNull { it.id == id } }
    val status = effectiveStatus(serverNote, createdInfo)

    // وقتی مرحلهٔ Extracting یک بار دیده شد، به‌صورت ذخیره‌شده به خاطر سپرده می‌شود.
    val sawExtracting = rememberSaveable(itemId) { mutableStateOf(false) }
    // The flag only ever goes from false to true, so it stays set after status moves past
    // Extracting. Because rememberSaveable is keyed by itemId, it survives recreation but resets
    // for a different item.
    if (status == NoteStatus.Extracting && !sawExtracting.value) sawExtracting.value = true

    // Row states, the settled, lost and uploadFailed flags, and whether an extract row exists all
    // come from these five inputs.
    val rows = makingRows(
        item?.status,
        item != null,
        serverId,
        status,
        sawExtracting.value,
    )

    // This is null when no progress has been reported for this item; an active upload row then
    // shows no percent and falls back to the moving SwayBar.
    val pct = progress[itemId]?.percent

    // polling وضعیت سرور هر ۳ ثانیه، تا وقتی مرحلهٔ سرور مانده و یادداشت سرور
    // خودش در حال پیشرفت نشان داده نمی‌شود.
    val waitingOnServer = serverId != null && !rows.settled &&
        serverNote?.status?.inProgress != true
    // The effect is keyed on the boolean, so when it turns false the running loop is cancelled and
    // a new one exits at once. The captured value never changes inside a run. While true, the
    // first refresh happens after 3 s and then every 3 s.
    LaunchedEffect(waitingOnServer) {
        while (waitingOnServer) {
            delay(3000)
            onRefresh()
        }
    }

    // وقتی سرور یادداشت را آماده کرد، مستقیم به صفحهٔ جزئیات همان یادداشت برو.
    LaunchedEffect(status == NoteStatus.Ready, serverId) {
        // The keys are the Ready check and serverId, so if either changes during the 700 ms delay,
        // the pending navigation is cancelled together with the effect.
        if (status == NoteStatus.Ready && serverId != null) {
            delay(READY_OPEN_DELAY_MS)
            onOpenNote(serverId)
        }
    }

    // تیتر صفحه بر اساس وضعیت واقعی.
    val title = when {
        // Order decides priority: a lost item keeps this title even if the server status is also
        // Ready, Empty or Failed.
        rows.lost -> "فایلتون توی یادداشت‌هاست"
        status == NoteStatus.Ready -> "یادداشتتون آماده‌ست"
        status == NoteStatus.Empty -> "توی این فایل صدایی پیدا نشد"
        status == NoteStatus.Failed -> "ساخت یادداشت انجام نشد"
        else -> "یادداشتتون داره ساخته میشه"
    }

    // اگر فایل به سرور نرسید، به کاربر بگو (نه اینکه همچنان «در حال ارسال» نگه داریم).
    val errorMessage = when {
        // An error is shown only when the upload failed and the rows are neither lost nor settled.
        rows.lost -> null
        rows.settled -> null
        rows.uploadFailed ->
            "ارسال فایل انجام نشد. توی یادداشت‌ها می‌تونید دوباره امتحانش کنید."
        else -> null
    }

    // The step index equals the step count (3 of 3 when compact, otherwise 4 of 4), marking this
    // screen as the final step.
    FlowFrame(
        step = if (compact) 3 else 4,
        steps = if (compact) 3 else 4,
        onBack = onLeave,
        title = title,
        modifier = modifier,
        trailing = { MinutesChip(minutesLeft) },
        content = {
            errorMessage?.let { FlowError(it) }
            if (!rows.lost) {
                // The step card is hidden entirely when the item is lost, and only the title and
                // the button remain.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(DirD.surface)
                        .border(1.dp, DirD.line, RoundedCornerShape(16.dp))
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // ۱) ارسال فایل — درصد واقعی
                    StepRow(
                        state = rows.upload,
                        label = "ارسال فایل",
                        detail = when {
                            // For example, pct 42 shows fa(42) followed by a percent sign; a done
                            // row shows completion text and a waiting row shows nothing.
                            rows.upload == RowState.Done -> "انجام شد"
                            rows.upload == RowState.Active && pct != null -> "${fa(pct)}٪"
                            else -> null
                        },
                        bar = if (rows.upload == RowState.Active) Bar(pct) else null,
                        last = false,
                    )
                    // ۲) تبدیل صدا به متن — سرور، بدون درصد
                    StepRow(
                        state = rows.transcribe,
                        label = "تبدیل صدا به متن",
                        detail = if (rows.transcribe == RowState.Done) "انجام شد" else null,
                        bar = if (rows.transcribe == RowState.Active) Bar(null) else null,
                        last = rows.extract == null,
                    )
                    // ۳) ساخت خلاصه و کارها
                    rows.extract?.let { st ->
                        StepRow(
                            state = st,
                            label = "ساخت خلاصه و کارها",
                            detail = if (st == RowState.Done) "انجام شد" else null,
                            bar = if (st == RowState.Active) Bar(null) else null,
                            last = true,
                        )
                    }
                }
            }

            if (rows.settled && serverId != null) {
                // This button appears only after the rows settle and a server id exists; in every
                // other case the home button is shown.
                AppButton(
                    text = "باز کردن یادداشت",
                    onClick = { onOpenNote(serverId) },
                    kind = BtnKind.Primary,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true,
                )
            } else {
                // This button uses the caller's label and the same onLeave that the back handler
                // uses.
                AppButton(
                    text = homeLabel,
                    onClick = onLeave,
                    kind = BtnKind.Primary,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = true,
                )
            }
        },
    )
}

/** یک ردیف پله‌ای: دایرهٔ وضعیت + برچسب + توضیح/وضعیت + نوار پیشرفت زیرش. */
@Composable
private fun StepRow(
    state: RowState,
    label: String,
    detail: String?,
    bar: Bar?,
    last: Boolean,
) {
    // StepRow draws one stage: a header row with dot, label and optional detail, an optional bar
    // below it, and a divider after the column unless this is the last row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            StepDot(state)
            // Giving the label weight 1f lets it take the remaining width, which pushes the detail
            // text to the row's end; both stay on a single line.
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = if (state == RowState.Waiting) DirD.ink2 else DirD.ink,
                softWrap = false,
                maxLines = 1,
                style = AppType.sm.copy(
                    fontWeight = if (state == RowState.Active) {
                        FontWeight.Bold
                    } else {
                        FontWeight.Medium
                    },
                ),
            )
            // Detail is accent-coloured and semibold only for the active row.
            if (detail != null) {
                Text(
                    detail,
                    color = if (state == RowState.Active) DirD.accent else DirD.ink2,
                    softWrap = false,
                    maxLines = 1,
                    style = AppType.xs.copy(
                        fontWeight = if (state == RowState.Active) {
                            FontWeight.SemiBold
                        } else {
                            FontWeight.Normal
                        },
                    ),
                )
            }
        }
        // Callers pass a bar only for the Active state, so done, failed and waiting rows show no
        // track.
        if (bar != null) {
            Box(
                modifier = Modifier
                    // تورفتگی = عرض دایرهٔ وضعیت (۲۶dp) + فاصلهٔ ردیف (۱۲dp)
                    .padding(start = 38.dp)
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(DirD.accentWeak),
                contentAlignment = Alignment.TopStart,
            ) {
                // The percent is scaled to a width fraction, so 50 becomes 0.5.
                // animateFloatAsState eases from the previous fraction over 500 ms instead of
                // jumping.
                if (bar.percent != null) {
                    val animatedWidth by animateFloatAsState(
                        targetValue = bar.percent / 100f,
                        animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing),
                        label = "uploadBar",
                    )
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(fraction = animatedWidth)
                            .fillMaxHeight()
                            .clip(CircleShape)
                            .background(DirD.accent),
                    )
                } else {
                    // بدون درصد واقعی (سرور): انیمیشن نوار در حال حرکت، بدون عدد ساختگی
                    SwayBar()
                }
            }
        }
    }
    // The transcribe row counts as last when makingRows gives no extract row, so no trailing
    // divider is drawn under it.
    if (!last) {
        Spacer(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(RowDivider),
        )
    }
}

/**
 * This is the fixed colour of the one-dp line between step rows.
 */
private val RowDivider = Color(0xFFEEF0F4)

/**
 * انیمیشن رفت‌وبرگشتی ساده برای نوار پیشرفتِ مرحلهٔ فعال (وقتی درصد واقعی نداریم).
 * تکه‌ای از نوار به چپ و راست می‌رود — نشان می‌دهد روند زنده است، بدون درصد ساختگی.
 */
@Composable
private fun SwayBar() {
    // The infinite transition moves phase from 0 to 1 and back every 1200 ms, reversing each time.
    val transition = rememberInfiniteTransition(label = "sway")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "swayOffset",
    )
    BoxWithConstraints(Modifier.fillMaxWidth().fillMaxHeight()) {
        // The segment is 40% wide and travels up to 60% of the width, so at phase 1 its far edge
        // meets the track end. For example, on a 200 dp track the 80 dp segment moves between
        // offsets 0 and 120 dp.
        val travel = maxWidth * 0.6f
        Box(
            Modifier
                .offset(x = travel * phase)
                .fillMaxWidth(fraction = 0.4f)
                .fillMaxHeight()
                .clip(CircleShape)
                .background(DirD.accent),
        )
    }
}

/**
 * StepDot draws a 26 dp marker whose size matches the 38 dp bar indent in StepRow. Done and Failed
 * rows get a filled circle with a white check or close icon. Active and Waiting rows get a ring,
 * and the active ring holds an 8 dp accent dot.
 */
@Composable
private fun StepDot(state: RowState) {
    when (state) {
        RowState.Done -> Box(
            Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(DirD.ok),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon(AppIcons.check, 14.dp, Color.White)
        }
        RowState.Failed -> Box(
            Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(DirD.fail),
            contentAlignment = Alignment.Center,
        ) {
            AppIcon(AppIcons.close, 12.dp, Color.White)
        }
        // Waiting rows show an empty ring in the line colour, with no inner dot.
        RowState.Active, RowState.Waiting -> Box(
            Modifier
                .size(26.dp)
                .border(
                    2.dp,
                    if (state == RowState.Active) DirD.accent else DirD.aline,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (state == RowState.Active) {
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(DirD.accent),
                )
            }
        }
    }
}

// مکث کوتاه پس از آماده‌شدن یادداشت، پیش از رفتن به جزئیات.
private const val READY_OPEN_DELAY_MS = 700L
