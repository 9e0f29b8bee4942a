/*
 * Returns the tasks from the view model's API client, calling listTasks with "all".
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Task

internal class RefreshTasksListCall(private val viewModel: CaptureViewModel) {
    suspend operator fun invoke(): List<Task> {
        return viewModel.api.listTasks("all")
    }
}
