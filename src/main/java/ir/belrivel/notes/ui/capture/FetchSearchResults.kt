package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

/** Server-side note search for [q]. Blocking call. */
internal fun fetchSearchResults(model: CaptureViewModel, q: String): List<Note> =
    model.api.listNotes(q)
