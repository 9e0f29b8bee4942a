package ir.belrivel.notes.ui.capture

/** Task tags known to the server. */
internal suspend fun CaptureViewModel.listTaskTagsNow(): List<String> = api.listTaskTags()
