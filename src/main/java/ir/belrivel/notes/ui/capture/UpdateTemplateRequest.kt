/*
 * Sends the prepared save body unchanged and returns the API's Template; exceptions propagate.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.TemplateSaveBody
import ir.belrivel.notes.net.ApiClient

internal suspend fun CaptureViewModel.updateTemplateRequest(
    id: String,
    body: TemplateSaveBody,
): ApiClient.Template = api.updateTemplate(id, body)
