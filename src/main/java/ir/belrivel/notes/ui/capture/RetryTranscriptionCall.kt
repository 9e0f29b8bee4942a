package ir.belrivel.notes.ui.capture

/** Asks the server to retry the note's transcription. */
internal class RetryTranscriptionCall(
    private val viewModel: CaptureViewModel,
    private val id: String,
) {
    suspend operator fun invoke() {
        // Errors from the call are not caught here; the caller handles them.
        viewModel.api.retryTranscription(id)
    }
}
