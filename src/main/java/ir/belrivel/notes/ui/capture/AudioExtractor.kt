package ir.belrivel.notes.ui.capture

import android.content.Context
import android.net.Uri
import ir.belrivel.notes.util.ExtractedAudio
import ir.belrivel.notes.util.extractAudio

/**
 * Extracts the audio of a video through [extractAudio], reporting
 * progress and checking for cancellation.
 */
private object AudioExtractor {
    /**
     * Runs on the caller's thread without suspending; both callbacks are forwarded unchanged.
     */
    operator fun invoke(
        context: Context,
        uri: Uri,
        onProgress: (Float) -> Unit,
        isCancelled: () -> Boolean,
    ): ExtractedAudio = extractAudio(context, uri, onProgress, isCancelled)
}
