/*
 * Asks the server API to delete the task with this id; errors reach the caller.
 */
package ir.belrivel.notes.ui.capture

internal suspend fun CaptureViewModel.deleteTaskRemote(id: String) {
  api.deleteTask(id)
}
