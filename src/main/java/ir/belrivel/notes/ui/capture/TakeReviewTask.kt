package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.recording.PendingReview
import kotlinx.coroutines.CompletableDeferred

/** Waits until the expected take has been completed. */
internal class TakeReviewTask(
    private val expect: CompletableDeferred<PendingReview.Take>,
) {
    /**
     * Suspends until expect completes; rethrows if it completed exceptionally.
     */
    suspend fun run(): PendingReview.Take = expect.await()
}
