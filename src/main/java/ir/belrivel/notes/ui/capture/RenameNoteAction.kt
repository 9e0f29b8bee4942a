package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renames the note on IO and pushes the result through [NotesRepository] so
 * the list updates at once, then signals [onDone]; on failure reports it and
 * signals [onError].
 */
internal class RenameNoteAction(
    private val onDone: () -> Unit,
    private val viewModel: CaptureViewModel,
    private val id: String,
    private val onError: () -> Unit,
    private val title: String,
) {
    suspend operator fun invoke() {
        try {
            val renamed = withContext(Dispatchers.IO) { viewModel.api.updateNote(id, title = title) }
            // The server's returned note is upserted, not the local title, so the list shows what
            // was saved; a failed call never touches the repository.
            NotesRepository.upsert(renamed)
            onDone()
        } catch (e: Exception) {
            viewModel.reportApi(e, "renameNote", id)
            onError()
        }
    }
}
