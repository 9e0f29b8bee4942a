package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

/** Applies the edited speaker-name map to the note and returns its new state. */
internal class RenameSpeakerNote(
    private val viewModel: CaptureViewModel,
    private val id: String,
    private val names: Map<String, String>,
) {
    suspend operator fun invoke(): Note {
        // Unlike a title rename, the result isn't upserted and errors reach the caller.
        return viewModel.api.updateNote(id, speakerNames = names)
    }
}
