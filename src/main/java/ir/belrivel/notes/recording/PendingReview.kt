package ir.belrivel.notes.recording

import kotlinx.coroutines.CompletableDeferred
import java.io.File

/**
 * Hands a finished take from [RecordingService] to whoever asked for it: the caller registers
 * with [expect] before asking the service to stop, and the service answers it with the take.
 */
object PendingReview {
    data class Take(val file: File, val seconds: Int)

    private var waiter: CompletableDeferred<Take>? = null

    /** A new expectation; it replaces any earlier one still waiting. */
    @Synchronized
    fun expect(): CompletableDeferred<Take> = CompletableDeferred<Take>().also { waiter = it }

    /** Completes the waiting expectation with [take]; false when nobody waits for it. */
    @Synchronized
    internal fun answer(take: Take): Boolean {
        val w = waiter ?: return false
        waiter = null
        return w.complete(take)
    }
}
