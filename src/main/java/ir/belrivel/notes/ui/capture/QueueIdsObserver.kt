package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.upload.UploadQueueItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Queue observer that re-fetches the notes list whenever an item
 * disappears from the upload queue.
 */
internal class QueueIdsObserver(
    private val prevIds: Ref.ObjectRef<Set<String>>,
    private val viewModel: CaptureViewModel,
) : FlowCollector<List<UploadQueueItem>> {
    override suspend fun emit(value: List<UploadQueueItem>) {
        val currentIds = value.map { it.id }.toSet()
        // New items never trigger a refresh, only removals: prev {a,b}, current {b,c} gives {a}.
        val disappeared = prevIds.element - currentIds
        if (disappeared.isNotEmpty()) viewModel.refreshNotes()
        // Stored after the check, so the next emission is compared with this one.
        prevIds.element = currentIds
    }
}
