package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.RenamedLink

/** Renames the note's link slug to [base] and returns the renamed link. */
internal class RenameNoteSlugLink(
    private val viewModel: CaptureViewModel,
    private val id: String,
    private val base: String,
) {
    suspend operator fun invoke(): RenamedLink {
        // Errors from the call are not caught here; they reach the caller.
        return viewModel.api.renameNoteSlug(id, base)
    }
}
