package ir.belrivel.notes.util

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.ParcelFileDescriptor
import ir.belrivel.notes.util.VideoAudioException.Kind
import java.io.File
import java.nio.ByteBuffer

/**
 * Floor for the sample buffer: 1 shl 20 = 1,048,576 bytes (1 MiB).
 */
private const val DEFAULT_BUFFER_BYTES = 1 shl 20

/**
 * Extracts the first audio track of [uri] into a `.m4a` temp file under
 * [Context.getCacheDir] by copying its samples without re-encoding.
 * Tracks the muxer rejects surface as [VideoAudioException.Kind.UnsupportedFormat].
 * Runs on the caller's thread. Progress is reported via [onProgress] in 0..1.
 * The temp file is deleted on any failure.
 */
fun extractAudio(
    context: Context,
    uri: Uri,
    onProgress: (Float) -> Unit,
    isCancelled: () -> Boolean,
): ExtractedAudio {
    // A null descriptor becomes ExtractionFailed; any exception opening the uri is wrapped as
    // ExtractionFailed too.
    val pfd = try {
        context.contentResolver.openFileDescriptor(uri, "r")
            ?: throw VideoAudioException(Kind.ExtractionFailed)
    } catch (e: VideoAudioException) {
        // Rethrown unchanged so the null case above is not wrapped a second time.
        throw e
    } catch (e: Exception) {
        throw VideoAudioException(Kind.ExtractionFailed, e)
    }
    // The extractor is released in the inner finally, before use closes the descriptor it reads
    // from.
    return pfd.use { fd ->
        val extractor = MediaExtractor()
        try {
            try {
                extractor.setDataSource(fd.fileDescriptor)
            } catch (e: Exception) {
                // The extractor cannot parse the container, so the input counts as an unsupported
                // format, not an I/O failure.
                throw VideoAudioException(Kind.UnsupportedFormat, e)
            }
            copyAudioTrack(context, extractor, fd, onProgress, isCancelled)
        } finally {
            extractor.release()
        }
    }
}

/**
 * Picks the failure kind when no audio track is visible by comparing the container's
 * declared track count ([declaredTrackCount]) with the tracks [MediaExtractor] exposes.
 * More declared tracks means a hidden one ([Kind.UnsupportedFormat]); an equal count
 * means the file has no audio ([Kind.NoAudioTrack]). No visible tracks, an unreadable
 * count or fewer declared tracks stay [Kind.ExtractionFailed].
 */
private fun missingAudioKind(pfd: ParcelFileDescriptor, visibleTracks: Int): Kind {
    if (visibleTracks == 0) return Kind.ExtractionFailed
    // Separate dup + stream for the header scan: ParcelFileDescriptor.AutoCloseInputStream
    // closes the descriptor it wraps, so reading through a dup keeps the caller's [pfd] open.
    val declared = try {
        ParcelFileDescriptor.dup(pfd.fileDescriptor).use { dup ->
            ParcelFileDescriptor.AutoCloseInputStream(dup).use { input ->
                declaredTrackCount(input.channel)
            }
        }
    } catch (e: Exception) {
        null
    }
        ?: return Kind.ExtractionFailed // declared count unknown
    return when {
        declared > visibleTracks -> Kind.UnsupportedFormat // a hidden track exists
        // A declared count below the visible count is inconsistent, so no specific cause is
        // claimed.
        declared < visibleTracks -> Kind.ExtractionFailed
        else -> Kind.NoAudioTrack                          // declares no audio
    }
}

private fun copyAudioTrack(
    context: Context,
    extractor: MediaExtractor,
    pfd: ParcelFileDescriptor,
    onProgress: (Float) -> Unit,
    isCancelled: () -> Boolean,
): ExtractedAudio {
    var audioIndex = -1
    var format: MediaFormat? = null
    // Only the first track whose mime starts with "audio/" is copied; later audio tracks are
    // ignored.
    for (i in 0 until extractor.trackCount) {
        val f = extractor.getTrackFormat(i)
        if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
            audioIndex = i
            format = f
            break
        }
    }
    // The descriptor is passed on so the container header can be scanned again to pick the failure
    // kind.
    if (format == null) throw VideoAudioException(missingAudioKind(pfd, extractor.trackCount))

    // 0 means unknown duration; progress and the reported duration then depend on sample
    // timestamps.
    val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
        format.getLong(MediaFormat.KEY_DURATION)
    } else 0L

    val outFile = try {
        File.createTempFile("extracted_", ".m4a", context.cacheDir)
    } catch (e: Exception) {
        throw VideoAudioException(Kind.ExtractionFailed, e)
    }

    val muxer = try {
        MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    } catch (e: Exception) {
        // The temp file already exists, so it is removed before rethrowing.
        outFile.delete()
        throw VideoAudioException(Kind.ExtractionFailed, e)
    }

    val outTrack = try {
        val t = muxer.addTrack(format)
        muxer.start()
        t
    } catch (e: Exception) {
        runCatching { muxer.release() }
        outFile.delete()
        // addTrack/start rejects formats the mp4 muxer can't carry as-is.
        throw VideoAudioException(Kind.UnsupportedFormat, e)
    }

    // At least the track's declared maximum sample size, never under 1 MiB: 4,096 gives 1 MiB, 2
    // MiB gives 2 MiB.
    val bufBytes = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
        maxOf(format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE), DEFAULT_BUFFER_BYTES)
    } else DEFAULT_BUFFER_BYTES
    val buffer = ByteBuffer.allocate(bufBytes)
    val info = MediaCodec.BufferInfo()
    var success = false
    var lastSampleUs = 0L
    // [durationUs] may be 0 (missing/unknown); then no intermediate progress is reported.
    // At least one audio sample must be written to produce a usable file.
    try {
        extractor.selectTrack(audioIndex)
        var lastReported = 0f
        var wroteAny = false
        // Cancellation is checked before each sample; leaving the loop without success is reported
        // as Cancelled.
        loop@ while (!isCancelled()) {
            val size = extractor.readSampleData(buffer, 0)
            // A negative size marks the end of the track.
            if (size < 0) {
                // A track that yields no samples would leave an unusable file.
                if (!wroteAny) throw VideoAudioException(Kind.ExtractionFailed)
                muxer.stop()
                success = true
                break@loop
            }
            info.offset = 0
            info.size = size
            info.presentationTimeUs = extractor.sampleTime
            // The extractor's sync flag maps to the muxer's key-frame flag so sync samples stay
            // marked.
            info.flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                MediaCodec.BUFFER_FLAG_KEY_FRAME
            } else 0
            muxer.writeSampleData(outTrack, buffer, info)
            // Largest timestamp seen, in case the declared duration is missing or shorter.
            lastSampleUs = maxOf(lastSampleUs, info.presentationTimeUs)
            wroteAny = true
            if (durationUs > 0L) {
                // Example: a sample at 1,500,000 µs of 3,000,000 µs gives 0.5; a report needs a
                // gain of at least 0.01, so there are about 100 calls at most.
                val progress = (info.presentationTimeUs.toFloat() / durationUs).coerceIn(0f, 1f)
                if (progress - lastReported >= 0.01f) {
                    lastReported = progress
                    onProgress(progress)
                }
            }
            extractor.advance()
        }
        if (!success) throw VideoAudioException(Kind.Cancelled)
    } catch (e: VideoAudioException) {
        runCatching { muxer.release() }
        outFile.delete()
        throw e
    } catch (e: Exception) {
        runCatching { muxer.release() }
        outFile.delete()
        throw VideoAudioException(Kind.ExtractionFailed, e)
    }

    // The file is already complete after stop, so a release failure is ignored.
    runCatching { muxer.release() }
    // Always sent, even when no intermediate progress was possible.
    onProgress(1f)
    // Example: declared 0 and last sample at 2,500,000 µs gives 2.5 s; this is the last sample's
    // start time, not its end.
    val reportedDurationUs = maxOf(durationUs, lastSampleUs)
    return ExtractedAudio(file = outFile, durationSec = reportedDurationUs / 1_000_000.0)
}
