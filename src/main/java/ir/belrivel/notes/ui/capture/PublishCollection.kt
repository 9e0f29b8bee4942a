package ir.belrivel.notes.ui.capture

/** Loads a collection's detail by id. */
internal suspend fun CaptureViewModel.fetchCollection(id: String) = api.getCollection(id)
