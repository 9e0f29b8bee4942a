package ir.belrivel.notes.upload

/** What a rescue path does to the queue item. */
sealed interface Settle {
    /**
     * Carries the whole item to store, not a partial change.
     */
    data class Write(val item: UploadQueueItem) : Settle
    data object Remove : Settle
}
