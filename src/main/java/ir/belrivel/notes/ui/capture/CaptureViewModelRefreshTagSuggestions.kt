package ir.belrivel.notes.ui.capture

/** Tags known to the server. */
internal suspend fun CaptureViewModel.listTagsNow(): List<String> = api.listTags()
