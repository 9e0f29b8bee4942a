package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.recording.TakeStore
import ir.belrivel.notes.upload.UploadQueue
import java.io.File

/**
 * Enqueue the recording in [file] for upload: with [appendTo] it is queued
 * as an append to that note, otherwise as a new note with
 * [method]/[templateId]/[collectionId]/[isWholeVideo]/[firstMinutes].
 * If the queue accepted it and [file] is a [TakeStore] take, the local take
 * file is deleted. Returns the queue item id, or null if nothing was queued.
 */
internal fun enqueueTakeUpload(
    appendTo: String?,
    model: CaptureViewModel,
    file: File,
    durationSec: Int,
    isWholeVideo: Boolean,
    method: String?,
    templateId: String?,
    collectionId: String?,
    firstMinutes: Int?,
): String? {
    // With appendTo set, method, templateId, collectionId and firstMinutes are not passed to the
    // queue.
    val remote = if (appendTo != null) {
        UploadQueue.enqueueAppend(
            model.getApplication(),
            file,
            file.name,
            durationSec,
            appendTo,
            isWholeVideo,
        )
    } else {
        UploadQueue.enqueue(
            model.getApplication(),
            file,
            file.name,
            durationSec,
            method,
            templateId,
            collectionId,
            isWholeVideo,
            firstMinutes,
        )
    }
    // The queue now holds the take, so the local take file can go.
    val durableTake = remote != null && TakeStore.isTake(model.getApplication(), file)
    // Files outside TakeStore, or takes the queue refused, are never deleted here.
    if (durableTake) {
        try {
            // A false return from delete is ignored, so the file may remain.
            file.delete() // best-effort cleanup of the local take file
        } catch (_: Throwable) {
            /* best-effort */
        }
    }
    // The id is returned whether or not the delete succeeded.
    return remote
}
