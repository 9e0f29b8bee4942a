/*
 * Publishes a collection by id through api, with an optional publisher name.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Published

internal suspend fun CaptureViewModel.publishCollectionPub(id: String, publisherName: String?): Published = api.publishCollection(id, publisherName)
