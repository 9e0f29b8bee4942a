/*
 * Asks the server API to delete the collection with this id; errors reach the caller.
 */
package ir.belrivel.notes.ui.capture

internal suspend fun CaptureViewModel.deleteCollectionRemote(id: String) {
  api.deleteCollection(id)
}
