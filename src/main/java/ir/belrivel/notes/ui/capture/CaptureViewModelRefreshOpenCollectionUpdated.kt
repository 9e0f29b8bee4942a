package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

/** Fetches a fresh copy of the collection. */
internal suspend fun CaptureViewModel.getCollectionUpdated(id: String): ApiClient.Collection = api.getCollection(id)
