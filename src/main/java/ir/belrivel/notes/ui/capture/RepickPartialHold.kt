package ir.belrivel.notes.ui.capture

import android.app.Application
import android.net.Uri
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.Partial
import ir.belrivel.notes.upload.UploadQueue
import ir.belrivel.notes.util.isVideoUri
import ir.belrivel.notes.util.queryContentSize
import ir.belrivel.notes.util.queryDisplayName

/**
 * Holds a re-picked tail copy (or, when the pick isn't the original file,
 * reports that the source didn't match). Null on a successful hold.
 */
internal class RepickPartialHold(
    private val viewModel: CaptureViewModel,
    private val app: Application,
    private val uri: Uri,
    private val partial: Partial,
    private val note: Note,
) {
    suspend operator fun invoke(): PartialOutcome? {
        val tmp = try {
            viewModel.copier(
                app, uri, queryContentSize(app, uri),
                {}, { false },
            )
        } catch (e: Exception) {
            // A failed copy leaves no temp file, so this returns before the cleanup block.
            viewModel.reportApi(e, "repickPartial")
            return PartialOutcome.HoldFailed
        }
        return try {
            val dur = viewModel.durationReader(tmp)
            // A duration unlike the recorded source length means another file was picked, so
            // nothing is held.
            if (!sourceMatches(dur, partial.sourceSec)) return PartialOutcome.NotSameFile
            // Falls back to the temp file's name when no display name is found.
            val name = queryDisplayName(app, uri) ?: tmp.name
            val held = UploadQueue.holdPartialTail(
                app, note.id, tmp, name, partial.sourceSec,
                partial.coveredSec, isVideoUri(app, uri),
            )
            // Null signals success, so the caller goes on to continue the partial.
            if (held) null else PartialOutcome.HoldFailed
        } finally {
            // The temporary copy is dropped whatever the outcome.
            runCatching { tmp.delete() }
        }
    }
}
