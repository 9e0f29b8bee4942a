/*
 * Returns api.listCollections() as is, adding no retry or error handling of its own.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient

internal suspend fun CaptureViewModel.listCollectionsNow(): List<ApiClient.Collection> = api.listCollections()
