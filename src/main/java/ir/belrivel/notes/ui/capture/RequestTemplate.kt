/*
 * Sends the template body to the server API to create a template, returning the created template;
 * errors reach the caller.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.TemplateSaveBody
import ir.belrivel.notes.net.ApiClient

internal suspend fun CaptureViewModel.requestTemplate(body: TemplateSaveBody): ApiClient.Template {
  return api.createTemplate(body)
}
