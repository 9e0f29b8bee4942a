package ir.belrivel.notes.ui.capture

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.util.ExtractedAudio
import ir.belrivel.notes.util.VideoAudioException
import ir.belrivel.notes.util.isExtractedAudioTooLarge
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class CaptureViewModel internal constructor(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<CaptureState>(CaptureState.Idle)

    private var appendTargetNoteId: String? = null

    private var collectionTargetId: String? = null

    private var extractionJob: Job? = null

    private var importJob: Job? = null

    /**
     * Copies [uri] into app storage off the main thread, reporting the copied
     * byte fraction when the size is known. A failed copy is reported and
     * ends in [onError].
     */
    fun beginImport(uri: Uri, sizeBytes: Long?, isWholeVideo: Boolean, onError: () -> Unit) {
        // A new import replaces any running one and deletes the file of an upload still under
        // review.
        importJob?.cancel()
        (_state.value as? CaptureState.UploadReview)?.file?.let { runCatching { it.delete() } }
        // Without a positive size there is no fraction to show.
        val sizeKnown = sizeBytes != null && sizeBytes > 0L
        // A null fraction means the size is unknown, so no progress fraction is shown.
        _state.value = CaptureState.Importing(if (sizeKnown) 0f else null)
        importJob = viewModelScope.launch(Dispatchers.IO) {
            val copied = try {
                // The isActive checks stop late progress from overwriting the Idle set by
                // cancelImport. The last lambda lets the copier stop once the job is cancelled.
                copier(
                    getApplication(), uri, sizeBytes,
                    { fraction ->
                        if (isActive && sizeKnown) _state.value = CaptureState.Importing(fraction)
                    },
                    { !isActive },
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch, so a cancelled copy is never
                // reported as a file error or passed to onError.
                throw e
            } catch (e: Exception) {
                reportApi(e, "beginImport")
                withContext(Dispatchers.Main) { beginImportFileError(onError) }
                return@launch
            }
            try {
                withContext(Dispatchers.Main) { beginImportFinish(copied, isWholeVideo) }
            } catch (e: CancellationException) {
                // A cancel that lands while handing off to the main thread removes the copied
                // file, so no orphan stays in app storage.
                copied.delete()
                throw e
            }
        }
    }

    /** Stops an in-flight copy and returns to idle. */
    fun cancelImport() {
        importJob?.cancel()
        importJob = null
        _state.value = CaptureState.Idle
    }

    /** Audio extraction step; settable from inside the module. */
    internal var extractor: (Context, Uri, (Float) -> Unit, () -> Boolean) -> ExtractedAudio =
        ::extractAudioTrack

    /** Re-encode step used when the extracted audio is too large. */
    internal var reencoder: (Context, File, (Float) -> Unit, () -> Boolean) -> File =
        ::reencodeToLowBitrateM4a

    private val reviewStore: UploadReviewStore

    private val _storedItemId = MutableStateFlow<String?>(null)

    /**
     * Pulls the audio track out of a picked video off the main thread. Audio
     * over the size cap gets one re-encode pass; output that still does not
     * fit ends in [onAudioTooLarge]. Extraction failures go to [onFallback].
     */
    fun beginExtraction(
        uri: Uri,
        onAudioTooLarge: () -> Unit,
        onFallback: (VideoAudioException.Kind) -> Unit,
    ) {
        extractionJob?.cancel()
        _state.value = CaptureState.Extracting(0f)
        PostHogAnalytics.captureStarted("video")
        extractionJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // As with the copy, stale progress is dropped after cancellation, and the
                // extractor can poll the last lambda to stop early.
                val audio = extractor(
                    getApplication(), uri,
                    { fraction -> if (isActive) _state.value = CaptureState.Extracting(fraction) },
                    { !isActive },
                )
                var extracted = audio.file
                if (isExtractedAudioTooLarge(extracted.length())) {
                    // One re-encode pass tries to bring the audio under the cap.
                    _state.value = CaptureState.Compressing(0f)
                    val rescueStarted = System.currentTimeMillis()
                    val shrunk = reencoder(
                        getApplication(), extracted,
                        { fraction ->
                            if (isActive) _state.value = CaptureState.Compressing(fraction)
                        },
                        { !isActive },
                    )
                    if (shrunk != null) {
                        extracted.delete()
                        extracted = shrunk
                        // Size and time are truncated to whole units. For example, 5,767,168 bytes
                        // gives 5 MiB and 2,900 ms gives 2 seconds.
                        PostHogAnalytics.videoAudioRescued(
                            audio.durationSec.toLong(),
                            shrunk.length() / (1024 * 1024),
                            (System.currentTimeMillis() - rescueStarted) / 1000,
                        )
                    }
                    // The size is checked again after the re-encode pass. Audio still over the cap
                    // is deleted and the flow returns to Idle.
                    if (isExtractedAudioTooLarge(extracted.length())) {
                        extracted.delete()
                        withContext(Dispatchers.Main) {
                            _state.value = CaptureState.Idle
                            onAudioTooLarge()
                        }
                        return@launch
                    }
                }
                try {
                    withContext(Dispatchers.Main) { beginExtractionFinish(extracted, audio) }
                } catch (e: CancellationException) {
                    // A cancel during the main-thread handoff deletes the extracted audio so it is
                    // not left behind.
                    extracted.delete()
                    throw e
                }
            } catch (e: VideoAudioException) {
                // Only VideoAudioException goes to the fallback. Any other exception is not caught
                // here.
                withContext(Dispatchers.Main) { beginExtractionFallback(e, onFallback) }
            }
        }
    }

    /** Stops an in-flight extraction and returns to idle. */
    fun cancelExtraction() {
        extractionJob?.cancel()
        extractionJob = null
        _state.value = CaptureState.Idle
    }

    /** Duration hint for the reviewed upload. */
    private fun wholeTakeSeconds(review: CaptureState.UploadReview): Int = uploadDurationHint(review.durationSec)

    /** Confirms the review through the store and keeps the stored item's id
     *  for [takeStoredItemId]. */
    fun confirmUpload(templateId: String, firstMinutes: Int? = null) =
        reviewStore.confirm(templateId, firstMinutes) { id -> _storedItemId.value = id }

    /**
     * The id is handed out once. A second call returns null until another upload is stored.
     */
    fun takeStoredItemId(): String? {
        val id = _storedItemId.value
        _storedItemId.value = null
        return id
    }

    fun toTemplateStep(firstMinutes: Int?) = reviewStore.toTemplateStep(firstMinutes)

    fun backToReview() = reviewStore.backToReview()

    fun discardUploadReview() {
        val review = reviewOf(_state.value) ?: return
        // A review that is still being stored is left alone, so its file is not deleted mid-store.
        if (review.storing) return
        runCatching { review.file.delete() }
        _state.value = CaptureState.Idle
        // The targets are cleared so a later capture does not reuse this note or collection.
        appendTargetNoteId = null
        collectionTargetId = null
    }
}
