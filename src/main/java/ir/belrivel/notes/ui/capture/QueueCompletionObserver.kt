/*
 * Diffs each upload-queue snapshot against the previous one, kept in two caller-supplied Ref
 * holders that persist across emissions, and refreshes notes on any loss or new sent tail.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.upload.UploadQueueItem
import ir.belrivel.notes.upload.isSentTail
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-fetches the notes list whenever an entry disappears from the upload
 * queue or newly becomes a sent tail.
 */
internal class QueueCompletionObserver(
    private val prevIds: Ref.ObjectRef<Set<String>>,
    private val prevSent: Ref.ObjectRef<Set<String>>,
    private val viewModel: CaptureViewModel,
) : FlowCollector<List<UploadQueueItem>> {
    override suspend fun emit(value: List<UploadQueueItem>) {
        val currentIds = value.map { it.id }.toSet()
        val currentSent = value.filter { it.isSentTail }.map { it.id }.toSet()
        val disappeared = prevIds.element - currentIds
        val newlySent = currentSent - prevSent.element
        // For example, previous IDs {a, b} and current {b} leave {a} disappeared, so a refresh
        // runs even with no newly sent tail.
        if (disappeared.isNotEmpty() || newlySent.isNotEmpty()) viewModel.refreshNotes()
        // Saved after the check so the next emission diffs against this snapshot.
        prevIds.element = currentIds
        prevSent.element = currentSent
    }
}
