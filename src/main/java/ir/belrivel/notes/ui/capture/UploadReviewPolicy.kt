package ir.belrivel.notes.ui.capture

// ── Policy: the upload review/enqueue step ──────────────────────

/** Shown when the queue write fails; the file is kept in place. */
internal const val ENQUEUE_FAILED_MESSAGE = "فایل برای ارسال ذخیره نشد. فایل هنوز اینجاست، دوباره امتحان کنید."

/** Per-kind copy; a voice message is a recording, not a file. */
internal fun enqueueFailedMessage(review: CaptureState.UploadReview): String =
    if (review.recorded) SAVE_FAILED_MESSAGE
    else ENQUEUE_FAILED_MESSAGE

/**
 * Late duration read: merge [sec] into the matching review, marking it read.
 * It only touches the UploadReview state whose file path matches, so a read that
 * arrives after the session moved on is dropped. An already known duration is kept.
 */
internal fun withDurationRead(cur: CaptureState, path: String, sec: Double?): CaptureState =
    if (cur is CaptureState.UploadReview && cur.file.path == path)
        /**
         * An already known duration wins over the late read. durationRead becomes true even when
         * sec is null, so a failed read still counts as finished.
         */
        cur.copy(durationSec = cur.durationSec ?: sec, durationRead = true)
    else cur

/** Which step follows a review: the picker for a fresh capture with templates. */
internal fun nextAfterReview(append: Boolean, templatesLoaded: Boolean): ReviewNext =
    if (append || !templatesLoaded) ReviewNext.Store else ReviewNext.TemplateStep
