/*
 * Forwards one suspend call to the view model's API client; any exception it throws reaches the
 * caller uncaught.
 */
package ir.belrivel.notes.ui.capture

/** Revokes the note's share. */
internal class RevokeShareCall(
    private val viewModel: CaptureViewModel,
    private val id: String,
) {
    suspend operator fun invoke() {
        viewModel.api.revokeNoteShare(id)
    }
}
