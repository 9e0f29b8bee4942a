package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Task

/** Sets a task's done state. Mirrors CaptureViewModel.toggleTask. */
internal class UpdatedTaskCoroutine(
    private val model: CaptureViewModel,
    private val id: String,
    private val done: Boolean,
) {
    /**
     * Returns the server's task; nothing is cached here, so the caller applies it.
     */
    suspend fun run(): Task = model.api.updateTask(id, done = done)
}
