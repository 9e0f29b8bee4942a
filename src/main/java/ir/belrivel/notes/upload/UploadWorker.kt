/*
 * Uploads one queued recording in the background and turns the outcome into a WorkManager Result.
 * The row in UploadQueueStore is the state shared across runs. It is marked Uploading at the
 * start, can be patched by TakeSender during the transfer, and ends up removed, rewritten,
 * requeued or failed. The work runs inside TakeSender, which calls back into a TakeDeps object
 * that holds the row, the audio file and one ApiClient. Progress is sent both to UploadProgressBus
 * and to setProgressAsync. A run stopped by the system uses up the stalled-run budget rather than
 * counting as an error.
 */
package ir.belrivel.notes.upload

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.AudioStore
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.data.UploadQueueStore
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.NetworkInfo
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.net.isTransportFailure
import ir.belrivel.notes.obs.Telemetry
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.json.JSONException

/**
 * Uploads one queued recording in the background, then settles its durable
 * queue row and publishes the created note to [NotesRepository] / [AudioStore].
 */
class UploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A missing id, a vanished row or a row already marked Failed all return success, so
        // WorkManager does not reschedule work that has nothing left to do.
        val id = inputData.getString(KEY_ITEM_ID) ?: return Result.success()
        val app = applicationContext
        // The store is attached with the application context before the first get.
        UploadQueueStore.attach(app)
        val item = UploadQueueStore.get(id) ?: return Result.success() // row gone
        if (item.status == UploadStatus.Failed) return Result.success()

        Session.ensureInit(app)

        // Attempts used, this counts the current run (runAttemptCount is 0-based).
        val used = runAttemptCount + 1
        // The row is marked Uploading before the file check, so even an audio_missing failure
        // records the attempt. For example, a third run (runAttemptCount 2) stores attempts = 3.
        UploadQueueStore.setStatus(id, UploadStatus.Uploading, attempts = used)

        val file = File(item.audioPath)
        // A zero-length file is treated the same as a missing one.
        if (!file.exists() || file.length() < 1) {
            UploadQueueStore.setStatus(id, UploadStatus.Failed, "audio_missing", used)
            return Result.failure() // terminal — retry can't help
        }

        // Seed this item's restart counter from the worker's run count.
        UploadProgressBus.seedRestarts(id, runAttemptCount)
        // Throttle progress to ~1% steps.
        var lastReportedPct = -1
        // Reports are deduplicated by integer percent. With total 1000, sent 5 and sent 9 both
        // give 0, so only the first is reported. With total 0 the percent stays -1, so zero-total
        // calls after the first are dropped.
        val onProgress: (Long, Long) -> Unit = { sent, total ->
            val pct = if (total > 0) (sent * 100 / total).toInt() else -1
            if (pct != lastReportedPct) {
                lastReportedPct = pct
                UploadProgressBus.report(id, sent, total)
                setProgressAsync(workDataOf(KEY_SENT to sent, KEY_TOTAL to total))
            }
        }

        // The same client instance serves /me, the direct session calls, completion, legacy upload
        // and cancel.
        val client = ApiClient()
        // Refresh the server's upload caps via /me when they aren't loaded yet.
        if (!UploadCaps.loaded) {
            // A failed /me call is swallowed. The caps and capsLoaded captured just below then
            // keep whatever UploadCaps held, possibly still unloaded.
            runCatching { withContext(Dispatchers.IO) { client.me() } }
        }
        val io = ApiDirectIO(client)
        val length = file.length()
        // Counts only the parts landed during this run, via DirectUploader's callback. The
        // stalled-run counters use it to decide whether a failed or stopped run made progress.
        var landedThisRun = 0
        var firstReport = true
        val deps =
            object : TakeDeps {
                // Both values are read once, when this object is built, so a caps refresh later in
                // the run does not reach TakeSender.
                override val caps: UploadCapsValue = UploadCaps.current()
                override val capsLoaded: Boolean = UploadCaps.loaded

                // Mode follows appendToNoteId: "append" with startSec when it is set, "create"
                // with firstMinutes otherwise. The isStopped lambda lets the uploader notice a
                // stop request between steps.
                override fun sendDirect(
                    uploadId: String?,
                    ext: String,
                    onSession: (String) -> Unit,
                ): DirectOutcome =
                    DirectUploader.send(
                        io,
                        file,
                        ext,
                        item.requestId,
                        item.durationSec,
                        if (item.appendToNoteId != null) "append" else "create",
                        item.appendToNoteId,
                        uploadId,
                        onSession,
                        { done, total ->
                            if (firstReport) {
                                // Only the first progress callback is checked, so later callbacks
                                // never mark the item as resumed.
                                firstReport = false
                                // A first report past zero means this run resumed earlier progress.
                                if (done > 0) UploadProgressBus.markResumed(id)
                            }
                            onProgress(done, total)
                        },
                        { landedThisRun++ },
                        { isStopped },
                        if (item.appendToNoteId == null) item.firstMinutes else null,
                        if (item.appendToNoteId != null) item.startSec else null,
                    )

                // Finalizes a direct upload session under the item's requestId. In append mode it
                // targets the existing note; otherwise it creates a new transcription.
                @Throws(JSONException::class)
                override fun complete(uploadId: String): ApiClient.Created =
                    if (item.appendToNoteId != null) {
                        client.completeAppend(
                            item.appendToNoteId,
                            uploadId,
                            item.requestId,
                            item.startSec,
                        )
                    } else {
                        client.completeTranscription(
                            uploadId,
                            item.requestId,
                            item.captureMethod,
                            item.templateId,
                            item.collectionId,
                            item.firstMinutes,
                        )
                    }

                // Sends the whole file in one request. Progress goes straight to onProgress, so
                // this path never calls markResumed.
                @Throws(JSONException::class)
                override fun legacy(): ApiClient.Created =
                    if (item.appendToNoteId != null) {
                        client.appendAudio(
                            item.appendToNoteId,
                            file,
                            item.requestId,
                            onProgress,
                            item.startSec,
                        )
                    } else {
                        client.createTranscription(
                            file,
                            item.requestId,
                            item.captureMethod,
                            item.templateId,
                            item.collectionId,
                            onProgress,
                            item.firstMinutes,
                        )
                    }

                // Forwards cancellation of a server-side upload session to the same client.
                override fun cancelUpload(uploadId: String) = client.cancelUpload(uploadId)

                // Lets TakeSender rewrite the row during the transfer, so the later
                // UploadQueueStore.get in the success branch sees those changes.
                override fun patch(f: (UploadQueueItem) -> UploadQueueItem) {
                    UploadQueueStore.update(id, f)
                }
                // Both the network check and the fallback event's transport type use the
                // application context.
                override fun hasNetwork(): Boolean = NetworkInfo.hasNetwork(app)
                override fun fallbackEvent(reason: String, overLegacyCap: Boolean, sizeMb: Int) {
                    PostHogAnalytics.directUploadFallback(reason, overLegacyCap, sizeMb, NetworkInfo.transportType(app))
                }
            }

        // Set only when TakeSender returns, so it is non-null exactly when error is null.
        var take: TakeResult? = null
        // Run the blocking upload via runInterruptible so a stopped worker
        // interrupts it.
        val error: Throwable? =
            try {
                // Only create mode saves audio locally, under the new note's id. An exception from
                // save reaches the same catch as an upload error, so the run is treated as failed.
                val r = runInterruptible(Dispatchers.IO) { TakeSender.send(item, length, deps) }
                take = r
                if (item.appendToNoteId == null) {
                    withContext(Dispatchers.IO) {
                        AudioStore.save(app, r.created.id, file)
                    }
                }
                null
            } catch (e: CancellationException) {
                // Cancelled by the OS/work graph: a stopped run, not a failure.
                return stoppedRun(id, item, used, landedThisRun)
            } catch (e: Throwable) {
                e
            }
        // A Throwable caught while the worker was stopping is treated as a side effect of the
        // interruption. It takes the stopped-run path instead of counting as an error.
        if (error != null && isStopped) return stoppedRun(id, item, used, landedThisRun)

        // Count consecutive stalled runs; a run that landed parts keeps the budget.
        val stalled = if (error == null) 0 else nextStalledRuns(item.stalledRuns, landedThisRun)
        // Only failed runs write the stalled count back. A successful run leaves the stored value
        // for settleAttempt to handle.
        if (error != null) {
            UploadQueueStore.update(id) { copy(stalledRuns = stalled) }
        }

        // The stalled-run count, not the attempt count, is compared against MAX_ATTEMPTS here.
        val action = decideUploadAction(error, stalled, MAX_ATTEMPTS)
        val outcome =
            when (action) {
                UploadAction.Succeeded -> {
                    // Relies on take having been set in the try block.
                    val result = take!!
                    PostHogAnalytics.uploadCompleted(
                        result.path,
                        result.resumedParts,
                        (length / UploadCaps.MB).toInt(),
                        used,
                    )
                    // Reads the current row, since TakeSender may have patched it. On this path
                    // the id lambda produces a fresh random UUID.
                    val settle =
                        settleAttempt(UploadQueueStore.get(id) ?: item, action, null, result.created, used, null) {
                            UUID.randomUUID().toString()
                        }
                    if (settle == Settle.Remove) {
                        // The created note id is written to the row before the list refresh, even
                        // when the row is about to be removed.
                        UploadQueueStore.update(id) { copy(transcriptionId = result.created.id) }
                    }

                    // Refresh the in-memory list before settling the row.
                    NotesRepository.attach(app)
                    // Any failure here leaves fetched null. createdEntry then also receives the
                    // repository's current notes as a second source.
                    val fetched =
                        runCatching {
                            val list = withContext(Dispatchers.IO) { ApiClient().listNotes() }
                            NotesRepository.setAll(list)
                            list
                        }.getOrNull()
                    val note =
                        createdEntry(
                            item.appendToNoteId,
                            result.created,
                            fetched,
                            NotesRepository.notes.value,
                        )
                    // CreatedNotes is keyed by the queue item id, not by the note id.
                    if (note != null) CreatedNotes.record(id, note)
                    when (settle) {
                        Settle.Remove -> {
                            // The row is removed before the audio file is deleted, and a failed
                            // delete is ignored.
                            UploadQueueStore.remove(id)
                            runCatching { file.delete() }
                        }
                        is Settle.Write -> UploadQueueStore.update(id) { settle.item }
                    }
                    Result.success()
                }
                UploadAction.RetryLater -> {
                    // The item goes back to Queued with a stable reason code, the server's message
                    // if any, and the attempt count. It is retried on WorkManager's schedule.
                    UploadQueueStore.setStatus(
                        id,
                        UploadStatus.Queued,
                        reason(error),
                        used,
                        displayMessage(error),
                    )
                    Result.retry()
                }
                UploadAction.GiveUp -> {
                    // VPNs break payload uploads — show the targeted hint, not
                    // the generic message.
                    val vpnStall = isNetworkFailure(error) && NetworkInfo.isVpnActive(app)
                    // Telemetry is sent only for failures the server did not plainly decide. A
                    // still-processing error on a partial tail is also skipped.
                    if (error != null) {
                        // Skip the server's unavoidable verdicts (unprocessable
                        // audio, oversize) and partial tails it is still processing.
                        val nonRecoverable =
                            isUnprocessableAudio(error) || isTooLarge(error) ||
                                (isPartialTail(item) && isStillProcessing(error))
                        if (!nonRecoverable) Telemetry.reportUnexpected(error, "upload_giveup", vpnActive = vpnStall)
                    }
                    // Settles inside update, so settleAttempt sees the latest row. The cast
                    // expects a Write on this path, and the requestId lambda keeps the row's
                    // existing request id.
                    UploadQueueStore.update(id) {
                        (
                            settleAttempt(
                                this,
                                action,
                                error,
                                null,
                                used,
                                if (vpnStall) VPN_UPLOAD_HINT else displayMessage(error),
                            ) { requestId }
                                as Settle.Write
                        ).item
                    }
                    Result.failure()
                }
            }
        // Reached only from the three settled branches. The audio_missing and cancellation exits
        // return before this point.
        UploadProgressBus.clear(id)
        return outcome
    }

    /** A run that STOPPED (OS request) rather than failed. It counts toward the
     * stalled-run budget: at the cap the item fails, otherwise it is queued
     * again and retried. */
    private fun stoppedRun(id: String, item: UploadQueueItem, attempt: Int, landedThisRun: Int): Result {
        // A stop charges the same stalled-run budget as an error, unless parts landed during this
        // run.
        val stalled = nextStalledRuns(item.stalledRuns, landedThisRun)
        UploadQueueStore.update(id) { copy(stalledRuns = stalled) }
        val action = decideStoppedRun(stalled, MAX_ATTEMPTS)
        val result =
            when (action) {
                UploadAction.GiveUp -> {
                    // The "stopped" reason separates this failure from error-driven give-ups.
                    UploadQueueStore.setStatus(id, UploadStatus.Failed, "stopped", attempt)
                    Result.failure()
                }
                else -> { // RetryLater
                    // No reason code or message is stored for a plain requeue.
                    UploadQueueStore.setStatus(id, UploadStatus.Queued, attempts = attempt)
                    Result.retry()
                }
            }
        UploadProgressBus.clear(id)
        return result
    }

    /** Stable reason code stored on the queue row. */
    private fun reason(t: Throwable?): String = uploadErrorReason(t)

    /** Server-provided message, if any. */
    private fun displayMessage(t: Throwable?): String? = (t as? ApiException)?.displayMessage

    /**
     * Matches the server's error code on an ApiException; any other Throwable, or null, gives
     * false.
     */
    private fun isUnprocessableAudio(t: Throwable?): Boolean {
        return (t as? ApiException)?.code == "unprocessable_audio"
    }

    /**
     * NOTE_STILL_PROCESSING is only decisive together with isPartialTail, in the give-up telemetry
     * check.
     */
    private fun isStillProcessing(t: Throwable?): Boolean = (t as? ApiException)?.code == NOTE_STILL_PROCESSING

    private fun isTooLarge(t: Throwable?): Boolean = (t as? ApiException)?.code == "too_large"

    /** Socket-level client-network failure? See [isTransportFailure]. */
    private fun isNetworkFailure(t: Throwable?): Boolean = isTransportFailure(t)

    companion object {
        // Input key that selects which queue row a run handles.
        const val KEY_ITEM_ID = "item_id"
        // Progress data keys published through setProgressAsync.
        const val KEY_SENT = "sent"
        const val KEY_TOTAL = "total"

        /** Stalled-run budget before an upload gives up. */
        const val MAX_ATTEMPTS = 6

        /** Shown when a network failure gives up while a VPN is active. */
        private const val VPN_UPLOAD_HINT =
            "آپلود نشد. اگر VPN روشن است خاموشش کن و دوباره تلاش کن."
    }
}
