package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

/** Renames tag [from] to [to] and returns the change count. */
internal class RenameTagCall(
    private val viewModel: CaptureViewModel,
    private val from: String,
    private val to: String,
) {
    suspend operator fun invoke(): ApiClient.TagChangeCount {
        // Runs on the caller's dispatcher; errors from the call propagate uncaught.
        return viewModel.api.renameTag(from, to)
    }
}
