package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.upload.UploadQueue

/** Drops the partial upload tail of the given note; failures are returned, not thrown. */
internal suspend fun CaptureViewModel.discardPartialUpload(id: String): Result<Unit> =
  runCatching {
    // The queue gets the application context rather than any screen-bound context.
    UploadQueue.discardPartialTail(getApplication(), id)
  }
