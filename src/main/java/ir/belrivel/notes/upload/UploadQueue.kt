package ir.belrivel.notes.upload

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.UploadQueueStore
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The single public surface for the offline upload queue. Enqueueing COPIES the audio into
 * app-private `outbox/<id>.<ext>`, persists the item, and schedules the UniqueWork; [UploadWorker]
 * does the network. Uniqueness relies on WorkManager:
 *  - initial enqueue [ExistingWorkPolicy.KEEP] = no-op if that item's work is already queued/running;
 *  - [retry] [ExistingWorkPolicy.REPLACE] = replace the item's existing work.
 * A failed item is NOT auto-retried; [reconcile] re-schedules queued and interrupted items.
 */
object UploadQueue {
    private const val TAG = "upload"

    val items: StateFlow<List<UploadQueueItem>> get() = UploadQueueStore.items
    val outbox: StateFlow<List<UploadQueueItem>> get() = UploadQueueStore.outbox
    /** The unreconciled remainders appended to existing notes. */
    val partialTails: StateFlow<List<UploadQueueItem>> get() = UploadQueueStore.partialTails
    /** The server's message on the latest failed upload, or null. */
    val latestFailureMessage: Flow<String?>
        get() = outbox.map { list -> list.lastOrNull { it.status == UploadStatus.Failed }?.lastMessage }

    fun attach(context: Context) = UploadQueueStore.attach(context)

    /**
     * mkdirs runs on every call, so the outbox is recreated if it was removed.
     */
    private fun outboxDir(context: Context): File =
        File(context.filesDir, "outbox").apply { mkdirs() }

    /** Queue [audio] for upload as its own new note. Returns the item id (or null if the copy failed). */
    fun enqueue(
        context: Context,
        audio: File,
        filename: String,
        durationSec: Int,
        captureMethod: String? = null,
        templateId: String? = null,
        collectionId: String? = null,
        isWholeVideo: Boolean = false,
        firstMinutes: Int? = null,
    ): String? =
        enqueueInternal(context, audio, filename, durationSec, null, captureMethod, templateId, collectionId, isWholeVideo, firstMinutes)

    /** Queue [audio] as an **append to an existing note** ([noteId]) instead of a new note. */
    fun enqueueAppend(
        context: Context,
        audio: File,
        filename: String,
        durationSec: Int,
        noteId: String,
        isWholeVideo: Boolean = false,
    ): String? =
        enqueueInternal(context, audio, filename, durationSec, noteId, null, null, null, isWholeVideo)

    private fun enqueueInternal(
        context: Context,
        audio: File,
        filename: String,
        durationSec: Int,
        appendToNoteId: String?,
        captureMethod: String?,
        templateId: String?,
        collectionId: String?,
        isWholeVideo: Boolean,
        firstMinutes: Int? = null,
    ): String? {
        // Every entry point attaches the store first, as any of them may be the first call in the
        // process.
        attach(context)
        val id = UUID.randomUUID().toString()
        // The copy happens before the item is stored, so a stored item always points at a file
        // that was written in full; on failure nothing is stored or scheduled.
        val durableFile = durableCopy(context, id, audio, filename) ?: return null
        UploadQueueStore.add(
            UploadQueueItem(
                id = id,
                requestId = UUID.randomUUID().toString(),
                audioPath = durableFile.absolutePath,
                filename = filename,
                durationSec = durationSec,
                createdAt = System.currentTimeMillis(),
                status = UploadStatus.Queued,
                attempts = 0,
                appendToNoteId = appendToNoteId,
                captureMethod = captureMethod,
                templateId = templateId,
                collectionId = collectionId,
                isWholeVideo = isWholeVideo,
                firstMinutes = firstMinutes,
            ),
        )
        // The id is a fresh UUID, so KEEP finds no existing work here; it matters only when the
        // same id is scheduled again.
        schedule(context, id, ExistingWorkPolicy.KEEP)
        return id
    }

    /** Copy [audio] into the outbox under [id]; the durability boundary shared by every enqueue. */
    private fun durableCopy(context: Context, id: String, audio: File, filename: String): File? {
        // Extension comes from filename, then from the source file, then "m4a"; a filename "memo"
        // with source "rec.wav" gives "<id>.wav".
        val ext = File(filename).extension.ifBlank { audio.extension.ifBlank { "m4a" } }
        val copy = File(outboxDir(context), "$id.$ext")
        // The copy is synced to disk; a size mismatch counts as a failed copy.
        val copied = runCatching {
            FileInputStream(audio).use { input ->
                FileOutputStream(copy).use { output ->
                    input.copyTo(output)
                    output.flush()
                    output.fd.sync()
                }
            }
            // The length check runs after the sync, so a short copy fails even when no exception
            // was thrown.
            copy.length() == audio.length()
        }.getOrDefault(false)
        if (!copied) {
            // A partial copy is deleted so a failed enqueue leaves no orphan in the outbox.
            runCatching { copy.delete() }
            return null
        }
        return copy
    }

    /**
     * Hold [audio] as a failed append-tail of [noteId] (marked insufficient minutes), to be
     * continued from [startSec] later via [continuePartial]. Idempotent: an existing tail for
     * the note means nothing is added. Returns false only if the durable copy itself failed.
     */
    fun holdPartialTail(
        context: Context,
        noteId: String,
        audio: File,
        filename: String,
        sourceSec: Int,
        startSec: Int,
        isWholeVideo: Boolean = false,
    ): Boolean {
        attach(context)
        // An existing tail counts as success, and the new audio is neither copied nor stored.
        if (tailsOf(noteId).isNotEmpty()) return true
        val id = UUID.randomUUID().toString()
        val durableFile = durableCopy(context, id, audio, filename) ?: return false
        UploadQueueStore.add(
            heldTailItem(id, UUID.randomUUID().toString(), durableFile.absolutePath, filename, noteId, sourceSec, startSec, isWholeVideo, System.currentTimeMillis()),
        )
        return true
    }

    /** Pure constructor for the held failed tail; [startSec] is where the continuation begins. */
    internal fun heldTailItem(
        id: String,
        requestId: String,
        path: String,
        filename: String,
        noteId: String,
        sourceSec: Int,
        startSec: Int,
        isWholeVideo: Boolean,
        now: Long,
    ): UploadQueueItem = UploadQueueItem(
        id = id,
        requestId = requestId,
        audioPath = path,
        filename = filename,
        durationSec = sourceSec,
        createdAt = now,
        status = UploadStatus.Failed,
        attempts = 0,
        lastError = "insufficient_minutes",
        appendToNoteId = noteId,
        isWholeVideo = isWholeVideo,
        startSec = startSec,
    )

    /** Allowed (and used) for failed items — re-run the job with the same durable file + id. */
    fun retry(context: Context, id: String) {
        attach(context)
        // Status and retry count are reset before scheduling, so the new work starts from a Queued
        // item with zero retries.
        UploadQueueStore.setStatus(id, UploadStatus.Queued, null, 0)
        UploadQueueStore.update(id) { copy(attempts = 0) }
        // REPLACE cancels any work still held under this item's name, so only one run exists per
        // item.
        schedule(context, id, ExistingWorkPolicy.REPLACE)
    }

    /**
     * The "Continue" action on a failed partial tail: with the user's fresh remaining minutes
     * (fetched now), either requeue the remainder through [retry], or signal
     * [ContinueResult.NeedsPlan] when the remaining minutes don't cover the continuation.
     */
    fun continuePartial(context: Context, noteId: String): ContinueResult {
        attach(context)
        return continuePartial(noteId,
            fetchRemainingMinutes = { ApiClient().me().entitlements.remaining },
            requeue = { retry(context, it) })
    }

    internal fun continuePartial(
        noteId: String,
        fetchRemainingMinutes: () -> Int,
        requeue: (String) -> Unit,
    ): ContinueResult {
        // Only the first tail of the note is continued; holdPartialTail keeps a note to a single
        // tail.
        var tail = tailsOf(noteId).firstOrNull() ?: return ContinueResult.NoTail
        // A tail that is already queued or uploading reports Started without fetching minutes or
        // scheduling again, so a repeated tap never doubles the work.
        if (tail.status != UploadStatus.Failed) return ContinueResult.Started
        // The re-arm is saved before the minutes check, so it persists even when NeedsPlan is
        // returned.
        if (tail.isSentTail) {
            // A tail that was already sent gets a fresh upload id before it is continued.
            val rearmed = tail.rearmedTail(UUID.randomUUID().toString())
            UploadQueueStore.update(tail.id) { rearmed }
            tail = rearmed
        }
        val remainingMinutes = fetchRemainingMinutes()
        // The continuation is measured from startSec, not from the start of the audio; fewer
        // remaining minutes than it needs stops here without requeueing.
        if (remainingMinutes < continuationMinutes(tail.durationSec, tail.startSec!!)) {
            return ContinueResult.NeedsPlan
        }
        requeue(tail.id)
        return ContinueResult.Started
    }

    /**
     * Every notes re-list reconciles the partial tails against the fetched [notes] (see
     * [sentTailAction]): a tail is removed, re-armed with a fresh upload id and resume point, or kept.
     */
    fun settleSentTails(context: Context, notes: List<Note>, fetchStartedAt: Long) {
        attach(context)
        // If two notes share an id, the later one wins; a tail whose note is not listed gets a
        // null note.
        val byId = notes.associateBy { it.id }
        for (tail in UploadQueueStore.partialTails.value) {
            val note = tail.appendToNoteId?.let { byId[it] }
            when (sentTailAction(tail, note, fetchStartedAt)) {
                SentTailAction.Remove -> remove(context, tail.id)
                SentTailAction.Rearm -> UploadQueueStore.update(tail.id) {
                    // Resume from the server's covered seconds when the note reports a partial.
                    val partial = note?.partial
                    // Without a server partial, the tail keeps its own startSec.
                    val resumed = if (partial != null) partial.coveredSec else startSec
                    rearmedTail(UUID.randomUUID().toString(), resumed)
                }
                SentTailAction.Keep -> Unit
            }
        }
    }

    /** Failed tails whose parent note is missing from [listedIds] get one server check: a 404
     *  means the parent is gone and the tail is removed. Other failures keep it. */
    fun dropTailsOfDeletedNotes(context: Context, listedIds: Set<String>) {
        attach(context)
        dropTailsOfDeletedNotes(listedIds, getNote = { ApiClient().getNote(it) }, remove = { remove(context, it) })
    }

    // Notes already probed in this process; each is checked at most once.
    private val goneChecked = mutableSetOf<String>()

    internal fun dropTailsOfDeletedNotes(listedIds: Set<String>, getNote: (String) -> Unit, remove: (String) -> Unit) {
        for (tail in UploadQueueStore.partialTails.value) {
            if (tail.status != UploadStatus.Failed) continue
            val noteId = tail.appendToNoteId ?: continue
            if (noteId in listedIds) continue
            // `add` IS the atomic check-and-claim — a manual contains+add would let two
            // concurrent callers both probe and both remove.
            if (!synchronized(goneChecked) { goneChecked.add(noteId) }) continue
            try {
                getNote(noteId)
            } catch (e: ApiException) {
                // Only a 404 removes the tail; any other status keeps it.
                if (e.httpStatus == 404) remove(tail.id)   // gone server-side
            } catch (_: Exception) {
                // transient / auth — only a confirmed 404 makes the tail dead
            }
        }
    }

    /** The partial tails appended to [noteId]. */
    fun tailsOf(noteId: String): List<UploadQueueItem> = UploadQueueStore.partialTails.value.filter { it.appendToNoteId == noteId }

    /** Drop the partial tails of [noteId]: cancel each started upload on the server by id, then
     *  remove the queued item + its durable audio. */
    fun discardPartialTail(context: Context, noteId: String) {
        attach(context)
        for (tail in tailsOf(noteId)) {
            // A failed server cancel is ignored, and the local item and file are still removed.
            tail.uploadId?.let { runCatching { ApiClient().cancelUpload(it) } }
            remove(context, tail.id)
        }
    }

    /** Cancel a queued/failed item, drop its durable file, remove it. */
    fun remove(context: Context, id: String) {
        attach(context)
        // Work is cancelled before the file goes; the item is read before removal because its path
        // is needed.
        WorkManager.getInstance(context).cancelUniqueWork(workName(id))
        UploadQueueStore.get(id)?.let { runCatching { File(it.audioPath).delete() } }
        UploadQueueStore.remove(id)
    }

    /**
     * Cold-launch reconcile, driven off the persisted [UploadStatus]:
     * re-enqueue anything left QUEUED (uses KEEP — an existing live unique-work is a no-op, so no
     * duplicate). An UPLOADING item is downgraded to QUEUED and scheduled (its worker died
     * mid-flight). A FAILED item is left as-is — never auto-retried.
     */
    fun reconcile(context: Context) {
        attach(context)
        for (item in UploadQueueStore.items.value) {
            when (item.status) {
                // Failed items stay put until retry or continuePartial reschedules them.
                UploadStatus.Failed -> Unit
                UploadStatus.Uploading -> {
                    // The status is persisted as Queued first, so a crash before scheduling still
                    // leaves it for the next reconcile.
                    UploadQueueStore.setStatus(item.id, UploadStatus.Queued)
                    schedule(context, item.id, ExistingWorkPolicy.KEEP)
                }
                UploadStatus.Queued -> schedule(context, item.id, ExistingWorkPolicy.KEEP)
            }
        }
    }

    private fun schedule(context: Context, id: String, policy: ExistingWorkPolicy) {
        // Needs a network connection; retries back off exponentially from 10 seconds.
        val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .setInputData(Data.Builder().putString(UploadWorker.KEY_ITEM_ID, id).build())
            .addTag("upload")
            .build()
        // The unique name is derived from the item id, so each item has at most one work chain.
        WorkManager.getInstance(context).enqueueUniqueWork(workName(id), policy, request)
    }

    private fun workName(id: String) = "upload-$id"
}
