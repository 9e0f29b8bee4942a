/*
 * Publishes a note by id through api, passing the optional publisher name along.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Published

internal suspend fun CaptureViewModel.publishNotePub(id: String, publisherName: String?): Published = api.publishNote(id, publisherName)
