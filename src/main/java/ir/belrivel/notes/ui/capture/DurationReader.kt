package ir.belrivel.notes.ui.capture

import java.io.File

/** Reads the duration of an audio file, in seconds, via [readAudioDurationSec]. */
private object DurationReader {
    /**
     * Suspends while the duration is read; the file is only passed through.
     */
    suspend operator fun invoke(file: File): Double? =
        readAudioDurationSec(file)
}
