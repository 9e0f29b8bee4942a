package ir.belrivel.notes.upload

/**
 * Per-file upload byte progress. [total] may be <= 0 when the content length
 * is unknown, in which case [percent] is null.
 *
 * [restarts] counts how many times the sent counter went backwards
 * (see [UploadProgressBus.report]). [resumed] is set by
 * [UploadProgressBus.markResumed]. [updatedAt] records when this entry was
 * last reported so an upload that stalls can be detected (see [isStalled]).
 */
data class UploadProgress(
    val sent: Long,
    val total: Long,
    val restarts: Int = 0,
    val updatedAt: Long = 0L,
    val resumed: Boolean = false,
) {
    /** 0..100, or null when indeterminate (no/unknown size). */
    val percent: Int?
        get() = when {
            // Zero is excluded here too, which keeps the division in the else branch from dividing
            // by zero. For example, 995 of 1000 gives 99.
            total <= 0L -> null
            // Below the full total the value is capped at 99, so 100% only
            // shows once every byte has been sent.
            sent >= total -> 100
            else -> minOf(99, (sent * 100 / total).toInt())
        }

    /**
     * This is false whenever the total is unknown, so an indeterminate upload never reads as
     * complete or as stalled.
     */
    val allSent: Boolean get() = total > 0L && sent >= total

    /**
     * True when this entry is still mid-upload but hasn't been touched for
     * [STALL_MS]. Indeterminate bars (no known total) can't measure a stall
     * reliably, so they don't qualify.
     */
    fun isStalled(now: Long): Boolean =
        !allSent && percent != null && updatedAt > 0L && now - updatedAt >= STALL_MS

    /**
     * An entry created by seeding or marking has updatedAt 0, so isStalled ignores it until the
     * first report.
     */
    companion object {
        /** How long a mid-upload entry may go without a report before it reads as stalled. */
        const val STALL_MS = 15_000L
    }
}
