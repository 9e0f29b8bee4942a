package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Task

/**
 * Sends only the trimmed task text; the other fields keep their defaults.
 */
internal suspend fun CaptureViewModel.updateTaskTextRequest(id: String, text: String): Task =
    api.updateTask(id, text = text.trim())
