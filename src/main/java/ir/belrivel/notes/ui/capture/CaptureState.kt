package ir.belrivel.notes.ui.capture

import java.io.File

/** State of the capture flow. */
sealed interface CaptureState {
    data object Idle : CaptureState
    /**
     * Paused defaults to false, so a Recording built from seconds alone is not paused.
     */
    data class Recording(val seconds: Int, val paused: Boolean = false) : CaptureState
    data class Compressing(val progress: Float) : CaptureState
    data class Extracting(val progress: Float) : CaptureState
    /**
     * Unlike Compressing and Extracting, progress here may be null, so readers must handle an
     * import with no progress value.
     */
    data class Importing(val progress: Float?) : CaptureState

    /** Review of a picked or recorded file before it is stored. */
    data class UploadReview(
        val file: File,
        val durationSec: Double? = null,
        val isWholeVideo: Boolean = false,
        val durationRead: Boolean = false,
        val storing: Boolean = false,
        val error: String? = null,
        /** Came from the in-app recorder. */
        val recorded: Boolean = false,
    ) : CaptureState

    /** Template step for a reviewed file. */
    data class TemplateStep(val review: UploadReview, val firstMinutes: Int?) : CaptureState
}
