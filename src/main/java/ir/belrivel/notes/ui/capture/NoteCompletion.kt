package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.NoteStatus

/** A finished note's id, title and status. */
data class NoteCompletion(
    val noteId: String,
    val title: String,
    val status: NoteStatus,
)
