package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Re-fetch the note list on the IO dispatcher. */
internal suspend fun pollNotes(model: CaptureViewModel): List<Note> =
    withContext(Dispatchers.IO) { model.api.listNotes() }
