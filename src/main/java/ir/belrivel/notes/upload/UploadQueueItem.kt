package ir.belrivel.notes.upload

const val SENT_REASON = "sent"

data class UploadQueueItem(
    val id: String,
    val requestId: String,
    val audioPath: String,
    val filename: String,
    val durationSec: Int,
    val createdAt: Long,
    val status: UploadStatus,
    val attempts: Int,
    val lastError: String? = null,
    val lastMessage: String? = null,
    val transcriptionId: String? = null,
    val appendToNoteId: String? = null,
    val captureMethod: String? = null,
    val templateId: String? = null,
    val collectionId: String? = null,
    val isWholeVideo: Boolean = false,
    val uploadId: String? = null,
    val directUnavailable: Boolean = false,
    val stalledRuns: Int = 0,
    val lastNeedMinutes: Int? = null,
    val lastRemainingMinutes: Int? = null,
    val firstMinutes: Int? = null,
    // non-null: this item is a partial tail starting at this second of the source.
    val startSec: Int? = null,
    val sentAt: Long? = null,
)

/**
 * A startSec of 0 still marks a tail; only null means the item covers the source from its start.
 */
fun isPartialTail(item: UploadQueueItem): Boolean = item.startSec != null

/**
 * A sentAt on an item without startSec is ignored here, so only partial tails can count as sent.
 */
val UploadQueueItem.isSentTail: Boolean get() = isPartialTail(this) && sentAt != null

// Resets a tail to a failed "insufficient_minutes" state under a new request id.
fun UploadQueueItem.rearmedTail(requestId: String, startSec: Int? = this.startSec): UploadQueueItem =
    copy(
        requestId = requestId,
        status = UploadStatus.Failed,
        attempts = 0,
        lastError = "insufficient_minutes",
        lastMessage = null,
        transcriptionId = null,
        uploadId = null,
        stalledRuns = 0,
        lastNeedMinutes = null,
        lastRemainingMinutes = null,
        startSec = startSec,
        sentAt = null,
    )

// Whole minutes of the source not yet covered, at least one.
fun continuationMinutes(sourceSec: Int, coveredSec: Int): Int =
    maxOf(1, ceilDiv(sourceSec, 60) - ceilDiv(coveredSec, 60))

/**
 * Rounds up for non-negative a and positive b: 61 s gives 2 minutes, 60 s gives 1, so
 * continuationMinutes(125, 60) is 3 - 1 = 2.
 */
private fun ceilDiv(a: Int, b: Int): Int = (a + b - 1) / b
