/*
 * Resumes a note's partial result through the upload queue, passing the model's Application as
 * context.
 */
package ir.belrivel.notes.ui.capture

import android.app.Application
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.upload.UploadQueue

internal class ContinuePartialResult(private val model: CaptureViewModel, private val note: Note) {
    operator fun invoke() = UploadQueue.continuePartial(model.getApplication<Application>(), note.id)
}
