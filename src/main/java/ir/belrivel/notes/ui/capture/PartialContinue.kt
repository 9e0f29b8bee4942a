package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.Partial
import ir.belrivel.notes.upload.UploadQueueItem
import ir.belrivel.notes.upload.UploadStatus
import ir.belrivel.notes.upload.continuationMinutes
import ir.belrivel.notes.util.fa
import kotlin.math.abs

// ── NUMBERS AND COPY ────────────────────────────────────────────────
// Minute figures of a partial note, derived from its durations in seconds;
// covered minutes are rounded up.

fun partialNumbers(p: Partial): PartialNumbers = PartialNumbers(
    covered = ceilMinutes(p.coveredSec),
    total = needMinutes(p.sourceSec.toDouble()),
    remaining = continuationMinutes(p.sourceSec, p.coveredSec),
)

/**
 * Rounds up to whole minutes: 61 s gives 2, 60 s gives 1, 0 s gives 0.
 */
private fun ceilMinutes(sec: Int) = (sec + 59) / 60

// voice can only be added to a finished or empty note that isn't partial
fun canAddVoice(note: Note) =
    (note.status == NoteStatus.Ready || note.status == NoteStatus.Empty) && note.partial == null

// the remaining minutes to offer for continuing, only when they reach the
// minimum and are at least two; never while appending
fun partialActionMinutes(s: Shortfall?, minMinutes: Int?, isAppend: Boolean): Int? =
    if (s == null || minMinutes == null || isAppend) null
    else s.remaining.takeIf { it >= minMinutes && it >= 2 }

/**
 * A missing tail wins over an active plan, so NoTail shows even while a plan is active.
 */
fun partialStripState(hasTail: Boolean, planActive: Boolean): PartialStripState = when {
    !hasTail -> PartialStripState.NoTail
    planActive -> PartialStripState.PlanActive
    else -> PartialStripState.Idle
}

/**
 * Idle and NoTail share the covered-minutes title.
 */
fun stripTitle(p: Partial, state: PartialStripState): String = when (state) {
    PartialStripState.PlanActive -> "پلن فعال شد."
    else -> "این یادداشت از ${fa(partialNumbers(p).covered)} دقیقه اول فایل ساخته شده"
}

// the idle line names the record type: a class or a file
fun stripLine(p: Partial, state: PartialStripState, variant: String): String {
    val n = fa(partialNumbers(p).remaining)
    // Any variant other than "class" is worded as a file.
    val type = if (variant == "class") "کلاس" else "فایل"
    return when (state) {
        PartialStripState.Idle ->
            "$n دقیقه دیگه از این $type مونده. بقیه‌ی فایل روی همین دستگاه نگه داشته شده."
        PartialStripState.PlanActive ->
            "$n دقیقه از فایل هنوز تبدیل نشده است. با زدن دکمه‌ی زیر تبدیل انجام و به همین یادداشت اضافه می‌شود."
        PartialStripState.NoTail ->
            "بقیه‌ی فایل روی این دستگاه نیست. برای ادامه، همون فایل رو دوباره انتخاب کنید."
    }
}

fun continueLabel(remaining: Int) = "ادامه رونویسی (${fa(remaining)} دقیقه)"

// the divider / the footer banner — same numbers, other words
fun dividerLabel(p: Partial): String =
    "پایان ${fa(partialNumbers(p).covered)} دقیقه اول، " +
        "${fa(partialNumbers(p).remaining)} دقیقه باقیمانده"

fun partialPaywallBanner(remaining: Int): String =
    "برای رونویسی ${fa(remaining)} دقیقه باقیمانده، یه پلن بخرید"

// a picked file counts as the note's source when its finite duration is
// within the tolerance of the source length
const val SOURCE_MATCH_TOLERANCE_SEC = 2.0

/**
 * Example: source 122 s matches 120.0 or 124.0 but not 119.5; null, NaN and infinite durations
 * never match.
 */
fun sourceMatches(durationSec: Double?, sourceSec: Int) =
    durationSec != null && durationSec.isFinite() && abs(durationSec - sourceSec) <= SOURCE_MATCH_TOLERANCE_SEC
const val CONTINUE_CHECK_FAILED = "بررسی اعتبار ناموفق بود. دوباره تلاش کنید."
const val HOLD_FAILED_MESSAGE = "فایل نگه داشته نشد. دوباره امتحان کنید."

const val PICK_FILE_LABEL = "انتخاب فایل"
const val NOT_SAME_FILE_MESSAGE = "این فایل با فایل این یادداشت یکی نیست."
const val PARTIAL_DELETE_LINE = "بقیه‌ی فایل هم که روی این دستگاه نگه داشته شده حذف می‌شود."

/**
 * Only a note that holds a tail adds the line about deleting the kept rest of the file.
 */
fun deleteConfirmMessage(base: String, holdsTail: Boolean) =
    if (holdsTail) "$base $PARTIAL_DELETE_LINE" else base

// a tail runs while queued or uploading; Failed doesn't count
fun tailRunning(tail: UploadQueueItem?) =
    tail != null && (tail.status == UploadStatus.Queued || tail.status == UploadStatus.Uploading)

// the server refused the continuation for lack of minutes
fun continuationRefused(tail: UploadQueueItem): Boolean =
    tail.status == UploadStatus.Failed && tail.lastError == "insufficient_minutes" && tail.lastNeedMinutes != null
