package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

/** Re-fetch one note. */
internal fun fetchFreshNote(model: CaptureViewModel, id: String): Note =
    model.api.getNote(id)
