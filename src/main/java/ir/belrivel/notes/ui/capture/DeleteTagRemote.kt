/*
 * Deletes a tag through the server API and returns the change count it reports.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

internal suspend fun CaptureViewModel.deleteTagRemote(tag: String): ApiClient.TagChangeCount {
  return api.deleteTag(tag)
}
