/*
 * Hands a file and its whole-video flag to the model's upload review.
 */
package ir.belrivel.notes.ui.capture

import java.io.File

internal class BeginImportUploadReview(private val model: CaptureViewModel, private val file: File, private val isWholeVideo: Boolean) {
    operator fun invoke() { model.beginUploadReview(file, isWholeVideo) }
}
