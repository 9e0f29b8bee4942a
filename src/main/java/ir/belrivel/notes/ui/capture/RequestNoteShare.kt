/*
 * Requests a share for the given note from the server API and returns it.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.NoteShare

internal suspend fun CaptureViewModel.requestNoteShare(noteId: String): NoteShare {
  return api.createNoteShare(noteId)
}
