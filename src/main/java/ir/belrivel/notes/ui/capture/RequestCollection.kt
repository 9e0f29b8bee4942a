/*
 * Creates a collection through the server API; title and description may be null, and the created
 * collection is returned.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

internal suspend fun CaptureViewModel.requestCollection(title: String?, description: String?): ApiClient.Collection {
  return api.createCollection(title, description)
}
