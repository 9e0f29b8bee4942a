package ir.belrivel.notes.upload

/**
 * A note this device created from a transcription: the id to navigate to,
 * and — for an append whose notes fetch failed — the cached note's
 * updatedAt at creation time. [staleUpdatedAt] is null off that path.
 * MIN_VALUE means the appended note wasn't in the cache.
 */
data class CreatedNote(val noteId: String, val staleUpdatedAt: Long? = null)
