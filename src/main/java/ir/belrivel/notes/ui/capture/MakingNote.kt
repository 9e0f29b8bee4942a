package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.upload.UploadStatus

/**
 * Derives the row states of the making-note ladder. [itemPresent] is false
 * when the upload queue no longer has the item.
 */
fun makingRows(
    itemStatus: UploadStatus?,
    itemPresent: Boolean,
    noteId: String?,
    status: NoteStatus?,
    reachedExtract: Boolean,
): MakingRows {
    // Requires the item still queued: a missing item without a handle is reported as lost, not as
    // an upload failure.
    val failedPreHandle =
        noteId == null && itemPresent && itemStatus == UploadStatus.Failed
    val upload = when {
        noteId != null -> RowState.Done // handle assigned ⇒ uploaded
        failedPreHandle -> RowState.Failed
        else -> RowState.Active
    }
    // A failure after extraction started belongs to the extract row, not transcribe.
    val extractFailed = status == NoteStatus.Failed && reachedExtract
    val transcribe = when {
        // Checked first, so without a handle transcribe waits whatever the note status says.
        noteId == null -> RowState.Waiting
        status == NoteStatus.Failed && !extractFailed -> RowState.Failed
        status == NoteStatus.Extracting ||
            status == NoteStatus.Ready ||
            status == NoteStatus.Empty ->
            RowState.Done
        extractFailed -> RowState.Done // reached extract, then it died there
        else -> RowState.Active
    }
    val extract =
        when {
            status == NoteStatus.Empty -> null
            status == NoteStatus.Ready -> RowState.Done
            status == NoteStatus.Extracting -> RowState.Active
            extractFailed -> RowState.Failed
            else -> RowState.Waiting
        }
    // Extracting is not terminal, so the ladder stays open while extraction runs.
    val settled =
        status == NoteStatus.Ready || status == NoteStatus.Empty || status == NoteStatus.Failed
    return MakingRows(
        upload = upload,
        transcribe = transcribe,
        extract = extract,
        settled = settled,
        // No queue item and no note handle.
        lost = itemPresent.not() && noteId == null,
        uploadFailed = failedPreHandle,
    )
}
