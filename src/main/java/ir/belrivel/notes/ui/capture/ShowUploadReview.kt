package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.util.ExtractedAudio
import java.io.File

internal class ShowUploadReview(private val model: CaptureViewModel, private val audio: File, private val result: ExtractedAudio) {
    operator fun invoke() {
        // The duration goes through wholeSeconds, and the review always starts with durationRead
        // set to true.
        model._state.value = CaptureState.UploadReview(
            audio,
            wholeSeconds(result.durationSec),
            durationRead = true,
        )
    }
}
