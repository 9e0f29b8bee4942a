/*
 * Sends only the tag list to updateTask; other fields keep their defaults.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Task

internal suspend fun CaptureViewModel.updateTaskTagsRequest(id: String, tags: List<String>): Task =
    api.updateTask(id, tags = tags)
