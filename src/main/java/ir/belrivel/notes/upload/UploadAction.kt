package ir.belrivel.notes.upload

/**
 * The fate of one entry for one attempt.
 *
 * * [Succeeded] - the attempt finished without an error.
 * * [RetryLater] - a transient failure with attempts left; the caller retries the SAME entry.
 * * [GiveUp] - out of attempts (on a transient error), OR a paywall/permanent failure.
 */
enum class UploadAction { Succeeded, RetryLater, GiveUp }
