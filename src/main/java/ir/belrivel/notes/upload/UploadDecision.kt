@file:JvmName("UploadDecisionKt")

package ir.belrivel.notes.upload

import ir.belrivel.notes.data.Note
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException

// Reason stored on an item that is held for lack of minutes.
private const val HELD_REASON = "insufficient_minutes"
const val START_MISMATCH = "start_mismatch"

// Error code returned while the note a tail belongs to is still processing.
const val NOTE_STILL_PROCESSING = "note is still processing"

/**
 * 402 or an insufficient-minutes code is a paywall, any other 4xx except 408/429 is permanent,
 * everything else is transient.
 */
fun classifyUploadError(e: Throwable): UploadErrorKind = when {
    // The paywall check must come first, since 402 is also a 4xx. The insufficient-minutes code
    // counts as a paywall under any status.
    e is ApiException && (e.httpStatus == 402 || e.code == HELD_REASON) ->
        UploadErrorKind.Paywall
    // 408 and 429 stay transient. Any non-API exception, such as IOException, is transient as
    // well.
    e is ApiException && e.httpStatus in 400..499 &&
        e.httpStatus != 408 && e.httpStatus != 429 ->
        UploadErrorKind.Permanent
    else -> UploadErrorKind.Transient
}

// needed/remaining from a paywall rejection. Both fields or nothing: a body with a missing or null
// field yields null.
fun refusedMinutes(e: Throwable?): RefusedMinutes? {
    if (e !is ApiException || classifyUploadError(e) != UploadErrorKind.Paywall) return null
    val b = e.body ?: return null
    if (!b.has("need_minutes") || !b.has("remaining_minutes") ||
        b.isNull("need_minutes") || b.isNull("remaining_minutes")) return null
    // Both keys are known present and non-null here; optInt still gives 0 for a non-numeric value.
    return RefusedMinutes(b.optInt("need_minutes"), b.optInt("remaining_minutes"))
}

/**
 * With maxAttempts 3, attempts 1 and 2 retry and attempt 3 gives up.
 */
fun decideUploadAction(error: Throwable?, attempt: Int, maxAttempts: Int): UploadAction =
    if (error == null) UploadAction.Succeeded
    else when (classifyUploadError(error)) {
        // A transient failure retries while attempts remain, then gives up.
        UploadErrorKind.Transient ->
            if (attempt >= maxAttempts) UploadAction.GiveUp else UploadAction.RetryLater
        // A paywall is given up on immediately.
        UploadErrorKind.Paywall -> UploadAction.GiveUp
        // A permanent rejection cannot become valid by repetition.
        UploadErrorKind.Permanent -> UploadAction.GiveUp
    }

/**
 * The bounded retry budget for a stalled uploader: once the count of stalled runs reaches
 * [maxAttempts] the uploader gives up. Pure for unit-testing; the caller passes the live counters.
 */
fun decideStoppedRun(stalledRuns: Int, maxAttempts: Int): UploadAction =
    if (stalledRuns >= maxAttempts) UploadAction.GiveUp else UploadAction.RetryLater

// The reason key stored on a failed item: the API error code (or `http_<status>` when blank),
// otherwise the exception message.
fun uploadErrorReason(e: Throwable?): String = when {
    e == null -> "error"
    // A blank code with status 500 gives "http_500".
    e is ApiException -> e.code.ifBlank { "http_${e.httpStatus}" }
    else -> e.message ?: "error"
}

/** What to write for [item] once an attempt has ended with a settled [action]. */
fun settleAttempt(
    item: UploadQueueItem,
    action: UploadAction,
    error: Throwable?,
    created: ApiClient.Created?,
    attempt: Int,
    lastMessage: String?,
    now: Long = System.currentTimeMillis(),
    newRequestId: () -> String,
): Settle = when (action) {
    UploadAction.Succeeded -> {
        // A success must carry the created result; null throws IllegalArgumentException.
        requireNotNull(created)
        // Only an item that is not already a tail can become a new held tail.
        val fresh = item.appendToNoteId == null
        val noteId = created.noteId
        val partial = created.partial
        // Cases are tried in order, so a fresh partial result is handled before the tail check.
        when {
            // Only part of the source was covered: the item becomes the held tail of the created note.
            fresh && noteId != null && partial != null -> Settle.Write(
                item.copy(
                    requestId = newRequestId(),
                    durationSec = partial.sourceSec,
                    status = UploadStatus.Failed,
                    attempts = 0,
                    lastError = HELD_REASON,
                    lastMessage = null,
                    transcriptionId = null,
                    appendToNoteId = noteId,
                    uploadId = null,
                    stalledRuns = 0,
                    lastNeedMinutes = null,
                    lastRemainingMinutes = null,
                    firstMinutes = null,
                    startSec = partial.coveredSec,
                )
            )
            // A first-minutes take whose partial state is unknown is held as well.
            fresh && item.firstMinutes != null && !created.partialKnown -> Settle.Write(
                item.copy(
                    status = UploadStatus.Failed,
                    lastError = HELD_REASON,
                    lastMessage = null,
                    transcriptionId = null,
                )
            )
            // A sent tail is kept, marked "sent", until the note confirms it.
            isPartialTail(item) -> Settle.Write(
                item.copy(
                    status = UploadStatus.Failed,
                    attempts = 0,
                    lastError = SENT_REASON,
                    lastMessage = null,
                    transcriptionId = created.id,
                    uploadId = null,
                    stalledRuns = 0,
                    lastNeedMinutes = null,
                    lastRemainingMinutes = null,
                    sentAt = now,
                )
            )
            else -> Settle.Remove
        }
    }
    // A still-processing tail is checked before the unsendable check, so it stays held with its
    // attempt count.
    UploadAction.GiveUp -> when {
        isPartialTail(item) && (error as? ApiException)?.code == NOTE_STILL_PROCESSING -> Settle.Write(
            item.copy(
                status = UploadStatus.Failed,
                attempts = attempt,
                lastError = HELD_REASON,
                lastMessage = null,
                lastNeedMinutes = null,
                lastRemainingMinutes = null,
            )
        )
        // It is marked "sent" with no createdId, so sentTailAction reconciles it against the note
        // instead of it being resent.
        isPartialTail(item) && isUnsendableTail(error) -> Settle.Write(
            item.copy(
                status = UploadStatus.Failed,
                attempts = 0,
                lastError = SENT_REASON,
                lastMessage = null,
                transcriptionId = null,
                uploadId = null,
                stalledRuns = 0,
                lastNeedMinutes = null,
                lastRemainingMinutes = null,
                sentAt = now,
            )
        )
        else -> {
            // Null unless the error is a paywall with both fields, so stale minute counts are
            // cleared.
            val minutes = refusedMinutes(error)
            Settle.Write(
                item.copy(
                    status = UploadStatus.Failed,
                    attempts = attempt,
                    lastError = uploadErrorReason(error),
                    lastMessage = lastMessage,
                    lastNeedMinutes = minutes?.need,
                    lastRemainingMinutes = minutes?.remaining,
                )
            )
        }
    }
    // RetryLater must never be passed here; doing so throws IllegalStateException.
    UploadAction.RetryLater -> error("a retry is not settled")
}

// A tail the server can no longer take: its start does not match or its note is gone.
private fun isUnsendableTail(error: Throwable?): Boolean {
    val e = error as? ApiException ?: return false
    // Any 404 counts, whatever its code.
    return e.code == START_MISMATCH || e.httpStatus == 404
}

/** How a sent tail is reconciled with the [note] fetched at [fetchStartedAt]. */
fun sentTailAction(tail: UploadQueueItem, note: Note?, fetchStartedAt: Long): SentTailAction {
    // Only failed tails are reconciled, and only against a fetched note whose partial state is
    // known.
    if (!isPartialTail(tail) || tail.status != UploadStatus.Failed || note == null || !note.partialKnown) {
        return SentTailAction.Keep
    }
    val sentAt = tail.sentAt
    // The note was fetched before the tail was sent, so it cannot reflect it yet.
    if (sentAt != null && fetchStartedAt <= sentAt) return SentTailAction.Keep
    // The note no longer has a partial part, so the tail is no longer needed.
    if (note.partial == null) return SentTailAction.Remove
    if (sentAt == null) return SentTailAction.Keep
    // Rearm only once the note has stopped processing and is still partial.
    return if (note.status.inProgress) SentTailAction.Keep else SentTailAction.Rearm
}

// A run that landed something resets the stalled count; otherwise it grows by one.
fun nextStalledRuns(previous: Int, landedThisRun: Int): Int =
    if (landedThisRun > 0) 0 else previous + 1
