package ir.belrivel.notes.ui.capture

import android.app.Application
import ir.belrivel.notes.upload.UploadQueue

/**
 * Drops queued tails whose parent note is not among the listed notes.
 */
internal class DropDeletedTailsTask(
    private val viewModel: CaptureViewModel,
    private val listed: HashSet<String>,
) {
    suspend fun run() {
        // Every note missing from listed loses its queued tails, so pass the full list.
        UploadQueue.dropTailsOfDeletedNotes(viewModel.getApplication<Application>(), listed)
    }
}
