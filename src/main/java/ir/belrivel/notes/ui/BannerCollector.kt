/*
 * Collects completed-note events into a shared snapshot list that Compose can observe, which keeps
 * the banners as a short queue with the oldest first.
 */
package ir.belrivel.notes.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import ir.belrivel.notes.ui.capture.NoteCompletion
import kotlinx.coroutines.flow.FlowCollector

private class BannerCollector<T : Any> (val banners: SnapshotStateList<NoteCompletion>) : FlowCollector<NoteCompletion> {
	override suspend fun emit(value: NoteCompletion) {
		// New banners are appended at the end, so index 0 holds the oldest one.
		banners.add(value)
		// Keep at most three banners, dropping the oldest
		if (banners.size > 3) banners.removeAt(0)
	}
}
