/*
 * Returns the view model's API client listTemplates result unchanged.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

internal class RefreshTemplatesCall(private val viewModel: CaptureViewModel) {
    suspend operator fun invoke(): ApiClient.TemplatesResult {
        return viewModel.api.listTemplates()
    }
}
