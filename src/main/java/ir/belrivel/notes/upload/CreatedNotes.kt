package ir.belrivel.notes.upload

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The app-global map of notes THIS device just made from a transcription,
 * keyed by the originating handoff item id.
 */
object CreatedNotes {
    /**
     * Each record swaps in a new map, and a repeat item id overwrites its entry.
     */
    private val _map = MutableStateFlow<Map<String, CreatedNote>>(emptyMap())
    val map: StateFlow<Map<String, CreatedNote>> = _map.asStateFlow()

    /** CAS loop, not compute-then-set, so concurrent records can't lose
     *  an update. */
    fun record(itemId: String, entry: CreatedNote) {
        while (true) {
            val cur = _map.value
            // Equality-based compare; another record in between makes this retry.
            if (_map.compareAndSet(cur, cur + (itemId to entry))) break
        }
    }
}
