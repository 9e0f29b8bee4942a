/*
 * Creates a task from the content with outer whitespace trimmed, returning the task the API sends
 * back.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Task

internal suspend fun CaptureViewModel.requestTask(content: String): Task {
  return api.createTask(content.trim())
}
