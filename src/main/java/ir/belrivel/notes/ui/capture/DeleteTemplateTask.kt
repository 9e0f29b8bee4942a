/*
 * Deletes the template with the given ID through the view model's API client.
 */
package ir.belrivel.notes.ui.capture

/** Removes a template. */
internal class DeleteTemplateTask(
    private val viewModel: CaptureViewModel,
    private val id: String,
) {
    suspend fun run() {
        viewModel.api.deleteTemplate(id)
    }
}
