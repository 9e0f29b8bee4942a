package ir.belrivel.notes.ui.capture

import android.media.MediaMetadataRetriever
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "CaptureViewModel"

/**
 * A template step carries the upload review it came from; every other state has none.
 */
fun reviewOf(state: CaptureState): CaptureState.UploadReview? =
    when (state) {
        is CaptureState.UploadReview -> state
        is CaptureState.TemplateStep -> state.review
        else -> null
    }

fun recordedReview(file: File, seconds: Int): CaptureState.UploadReview =
    CaptureState.UploadReview(
        file = file,
        // Seconds come from the recorder's timer, not from the file.
        durationSec = seconds.toDouble(),
        durationRead = true,
        recorded = true,
    )

/**
 * Best-effort: reads the duration in whole seconds from the file via
 * MediaMetadataRetriever. The read runs on its own coroutine scope; the caller
 * waits at most 5s and gets null on timeout or failure.
 */
suspend fun readAudioDurationSec(file: File): Double? {
    // The read runs on an independent scope and only completes the shared
    // deferred, so a timeout here never cancels the retriever mid-read.
    val deferred = CompletableDeferred<Double?>()
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
        val retriever = MediaMetadataRetriever()
        val durationSec =
            runCatching {
                try {
                    retriever.setDataSource(file.path)
                    // Missing, unparseable or non-positive metadata yields null; e.g. "2500" ms
                    // becomes 2.5 s before whole seconds are taken.
                    retriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        ?.toLongOrNull()
                        ?.takeIf { it > 0 }
                        ?.let { it / 1000.0 }
                        ?.let(::wholeSeconds)
                } finally {
                    // Release errors are swallowed here so they cannot replace an already read
                    // duration and turn the result into null.
                    runCatching { retriever.release() }
                }
            }.getOrNull()
        // Completes on failure too, with null, so the caller returns at once instead of waiting
        // out the timeout.
        deferred.complete(durationSec)
    }
    return withTimeoutOrNull(5_000) { deferred.await() }
}

/** Rounded `duration` hint: 0 when the duration is unknown or not positive. */
fun uploadDurationHint(durationSec: Double?): Int =
    durationSec?.takeIf { it > 0 }?.roundToInt() ?: 0

internal const val WAVE_BARS = 34

const val SAVE_FAILED_MESSAGE =
    "ضبط برای ارسال ذخیره نشد. ضبط هنوز اینجاست، دوباره امتحان کنید."
