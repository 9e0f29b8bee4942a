/*
 * Asks the server API to delete the note with this id; errors reach the caller.
 */
package ir.belrivel.notes.ui.capture

internal suspend fun CaptureViewModel.deleteNoteRemote(id: String) {
  api.deleteNote(id)
}
