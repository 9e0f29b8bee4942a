package ir.belrivel.notes.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteStatus
import kotlinx.coroutines.delay

/** How often the substantive message rotates, and the playful slice at each rotation. */
private const val BaseSec = 6    // first 6s of each cycle show the substantive message
/**
 * This must exceed BaseSec, or the playful phase is never reached.
 */
private const val CycleSec = 9   // one cycle lasts 9s
private const val PlayfulSec = 3 // last 3s of the cycle show a playful message

/**
 * Status messages shown while a note is mid-pipeline (transcribing, extracting, or
 * generating a jozve).
 *
 * A base message is picked deterministically from the seed. While active, a one-second
 * tick counter runs; for the last part of each cycle the base message is replaced by a
 * playful one, so the user can tell something is still happening. When not active the
 * base message is shown unchanged.
 */
private val TranscribingMessages = listOf(
    "در حال پیاده‌سازی صدای شما هستیم",
    "داریم ویس‌تو به متن تبدیل می‌کنیم",
    "کلمه‌ها را مرتب کنار هم می‌گذاریم",
    "متن اولیه در حال آماده شدن است",
)

private val ExtractingMessages = listOf(
    "در حال آماده‌سازی خلاصه و کارها هستیم",
    "نکته‌های کلیدی را جدا می‌کنیم",
    "داریم یادداشتت را مرتب و خوشگل می‌کنیم",
    "ساختار یادداشت در حال آماده شدن است",
    "خلاصه‌ی یادداشت را می‌نویسیم",
)

private val JozveMessages = listOf(
    "جزوه‌ی کامل را بخش به بخش آماده می‌کنیم",
    "درس را مرحله‌به‌مرحله باز می‌کنیم",
    "جزوه‌ی کامل در حال آماده شدن است و ممکن است چند دقیقه طول بکشد",
)

/** Shown instead of the substantive message in the last part of each active cycle. */
private val PlayfulMessages = listOf(
    "تقریبا آماده است",
    "چند لحظه‌ی دیگر یادداشت آماده می‌شود",
    "ذهن آوازه داره کار می‌کنه",
)

/** Deterministic pick from a 31-based hash of the seed's characters. */
private fun pickBySeed(pool: List<String>, seed: String): String {
    // An empty pool yields an empty string instead of a modulo by zero.
    if (pool.isEmpty()) return ""
    // Int overflow wraps silently. The result depends only on the seed's characters, so a given
    // seed always picks the same entry.
    val h = seed.fold(0) { acc, c -> 31 * acc + c.code }
    // Kotlin's % keeps the sign of the dividend, and the fold can wrap to a negative Int, so
    // adding the size keeps the index in range. For example, h = -7 with size 3 gives (-1 + 3) % 3
    // = 2.
    val idx = ((h % pool.size) + pool.size) % pool.size
    return pool[idx]
}

/**
 * Core: cycles substantive-per-seed → playful-per-window → substantive … only while
 * [active]. Each new [seed] (or change of [active]) restarts from the substantive phase.
 * The tick loop only runs while [active].
 */
@Composable
private fun cyclingMessage(active: Boolean, seed: String, pool: List<String>): String {
    // Keyed on seed and active, so a new seed or status starts again at 0 in the substantive
    // phase.
    var elapsed by remember(seed, active) { mutableStateOf(0) }
    LaunchedEffect(seed, active) {
        if (!active) return@LaunchedEffect
        // The effect is cancelled when either key changes or it leaves composition, which ends
        // this loop.
        while (true) { delay(1000L); elapsed++ }
    }
    val base = pickBySeed(pool, seed)
    if (!active) return base
    // Ticks 0–5 of each 9-tick cycle show the base message and ticks 6–8 show a playful one. At
    // elapsed = 15, 15 % 9 = 6, so a playful message is shown, seeded with cycle index 1, and it
    // can differ between cycles.
    return if (elapsed % CycleSec < BaseSec) base
    else pickBySeed(PlayfulMessages, "$seed:${elapsed / CycleSec}")
}

/**
 * Message for an in-flight note: extracting messages (cycling, see [cyclingMessage])
 * while the note is extracting, otherwise a fixed transcribing message. [note.id] seeds
 * the pick.
 */
@Composable
fun processingMessage(note: Note): String {
    val extracting = note.status == NoteStatus.Extracting
    // The suffix makes the seed differ per stage, so the keys change when the status changes.
    val seed = note.id + if (extracting) ":ex" else ":tr"
    return cyclingMessage(
        active = extracting,
        seed = seed,
        pool = if (extracting) ExtractingMessages else TranscribingMessages,
    )
}

/** Cycling extracting-stage message for the given seed. */
@Composable
fun extractingMessage(seed: String): String =
    cyclingMessage(active = true, seed = "$seed:ex", pool = ExtractingMessages)

/** Fixed transcribing-stage message for the given seed. */
@Composable
fun transcribingMessage(seed: String): String =
    cyclingMessage(active = false, seed = "$seed:tr", pool = TranscribingMessages)

/** Cycling jozve-generation message for the given seed. */
@Composable
fun jozveMessage(seed: String): String =
    cyclingMessage(active = true, seed = "$seed:jz", pool = JozveMessages)
