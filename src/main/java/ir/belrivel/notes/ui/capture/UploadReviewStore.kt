package ir.belrivel.notes.ui.capture

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Policy + orchestration for the upload review/enqueue step:
 *  - the `storing` claim makes re-entrant Store a no-op (double-store race),
 *  - a failed enqueue resets `storing` so the review screen can retry,
 *  - the still-mounted check distinguishes a slow failure (retryable) from an
 *    abandoned review (handed to [onAbandoned]).
 */
internal class UploadReviewStore(
    private val state: MutableStateFlow<CaptureState>,
    private val scope: CoroutineScope,
    private val onAbandoned: (CaptureState.UploadReview) -> Unit = {},
    private val enqueue: suspend (CaptureState.UploadReview, templateId: String?, firstMinutes: Int?) -> String?,
) {
    /**
     * Move from Review to the template step. A no-op while a
     * Store is in flight (the `storing` flag guards this like [confirm]).
     */
    fun toTemplateStep(firstMinutes: Int?) {
        val review = (state.value as? CaptureState.UploadReview) ?: return
        if (review.storing) return
        // Clears a stale enqueue error so the template screen doesn't open showing the previous
        // failure.
        state.value = CaptureState.TemplateStep(review = review.copy(error = null), firstMinutes = firstMinutes)
    }

    /** Back from the template screen to the upload review (file preserved). */
    fun backToReview() {
        val step = (state.value as? CaptureState.TemplateStep) ?: return
        if (step.review.storing) return
        state.value = step.review
    }

    // In the template step, the minutes stored with that step win over firstMinutes; the argument
    // is used only when confirming straight from the review screen.
    fun confirm(templateId: String?, firstMinutes: Int?, onStored: (String) -> Unit) {
        val current = state.value
        val review: CaptureState.UploadReview
        val head: Int?
        when (current) {
            is CaptureState.UploadReview -> { review = current; head = firstMinutes }
            is CaptureState.TemplateStep -> { review = current.review; head = current.firstMinutes }
            else -> return
        }
        if (review.storing) return // double-Store race: second confirm is a no-op
        // The claim is written to state before launching, so a second confirm arriving before the
        // coroutine runs already sees storing = true.
        val claimed = review.copy(storing = true, error = null)
        state.value = if (current is CaptureState.TemplateStep) current.copy(review = claimed)
            else claimed

        scope.launch {
            val id = enqueue(claimed, templateId, head)
            val cur = state.value
            // Matched by file path, not identity: state holds copies, and the user may have moved
            // between review and template step while enqueue ran.
            val stillActive = (cur is CaptureState.UploadReview && cur.file.path == claimed.file.path) ||
                (cur is CaptureState.TemplateStep && cur.review.file.path == claimed.file.path)
            if (id != null) {
                // A success after the session moved on leaves state untouched and skips onStored.
                if (stillActive) { onStored(id); state.value = CaptureState.Idle }
            } else if (stillActive) {
                // Failed while still reviewing: allow retry without re-choosing.
                state.value = claimed.copy(storing = false, error = enqueueFailedMessage(claimed))
            } else {
                // Failed after the user navigated away.
                onAbandoned(claimed)
            }
        }
    }
}
