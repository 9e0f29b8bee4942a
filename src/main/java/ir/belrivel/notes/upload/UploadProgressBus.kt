package ir.belrivel.notes.upload

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Process-wide store of outgoing upload byte progress, keyed by upload id.
 */
object UploadProgressBus {
    private val _progress = MutableStateFlow<Map<String, UploadProgress>>(emptyMap())

    val progress: StateFlow<Map<String, UploadProgress>> = _progress

    /**
     * Record [sent] of [total] bytes for [id].
     *
     * @param now epoch millis stamped as the entry's `updatedAt` so an
     *   upload that goes silent can be flagged as stalled.
     *
     * A backwards jump in [sent] compared to the previous entry counts as a
     * restart; the restart count and the resumed flag carry over otherwise.
     */
    fun report(id: String, sent: Long, total: Long, now: Long = System.currentTimeMillis()) {
        // update retries this lambda if another writer changes the map concurrently, so it must
        // stay free of side effects.
        _progress.update { current ->
            val prev = current[id]
            // Equal counts are not a restart, and neither is the first report. A drop from 500 to
            // 200 sent adds one.
            val restarted = prev != null && sent < prev.sent
            val next = UploadProgress(
                sent = sent,
                total = total,
                restarts = if (restarted) prev.restarts + 1 else prev?.restarts ?: 0,
                updatedAt = now,
                resumed = prev?.resumed ?: false,
            )
            // A new map is built rather than mutated in place, so collectors see the change.
            current + (id to next)
        }
    }

    /**
     * Set the restart counter for [id], creating an empty entry if needed.
     * Non-positive values are ignored.
     */
    fun seedRestarts(id: String, restarts: Int) {
        // Seeding zero or less creates no entry at all.
        if (restarts <= 0) return
        _progress.update { current ->
            val prev = current[id] ?: UploadProgress(0, 0)
            // The placeholder has total 0 and updatedAt 0, so it shows as indeterminate and never
            // as stalled.
            current + (id to prev.copy(restarts = restarts))
        }
    }

    /** Flag the current entry as a resumed run, without clobbering its totals (or restarts). */
    fun markResumed(id: String) {
        _progress.update { current ->
            val prev = current[id] ?: UploadProgress(0, 0)
            current + (id to prev.copy(resumed = true))
        }
    }

    fun clear(id: String) {
        _progress.update { if (id in it) it - id else it }
    }
}
