/*
 * Converts the first audio track of a file into a mono AAC track in an MPEG-4 file by running a
 * MediaExtractor, decoder, downmix, encoder and MediaMuxer pipeline inside one polling loop. Each
 * pass moves each stage forward by at most one buffer, using short dequeue timeouts so
 * cancellation is checked often. Decoded PCM is downmixed into a byte array that is drained into
 * encoder input buffers in chunks before the next decoder output is taken. Codecs, muxer and
 * extractor are released in the finally block, and the temp output is deleted unless the run
 * completes.
 */
package ir.belrivel.notes.util

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Each of the four dequeues waits at most 10 ms, so an idle pass blocks about 40 ms at most before
 * isCancelled is checked again.
 */
private const val CODEC_TIMEOUT_US = 10_000L
/**
 * Passed to the AAC encoder as KEY_BIT_RATE, in bits per second.
 */
const val REENCODE_BITRATE = 64_000

/**
 * Re-encodes the first audio track of [source] into a mono AAC/M4A file at [REENCODE_BITRATE].
 * Returns the output file on success, or null on failure or cancellation.
 */
fun reencodeMono(
    context: Context,
    source: File,
    onProgress: (Float) -> Unit,
    isCancelled: () -> Boolean,
): File? {
    // Each early return before the try block releases the extractor itself, because the finally
    // below only covers code from the temp file onward.
    val extractor = MediaExtractor()
    try {
        extractor.setDataSource(source.absolutePath)
    } catch (e: Exception) {
        extractor.release()
        return null
    }

    // Only the first track whose MIME type starts with "audio/" is used; a file with none returns
    // null.
    val trackIndex = (0 until extractor.trackCount).firstOrNull { i ->
        extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
    } ?: run {
        extractor.release()
        return null
    }
    val sourceFormat = extractor.getTrackFormat(trackIndex)
    val sourceMime = sourceFormat.getString(MediaFormat.KEY_MIME) ?: run {
        extractor.release()
        return null
    }
    // A missing or non-positive rate returns null, which also keeps the timestamp divisions by
    // sampleRate from dividing by zero.
    val sampleRate = sourceFormat.getIntegerOrNull(MediaFormat.KEY_SAMPLE_RATE)?.takeIf { it > 0 }
        ?: run {
            extractor.release()
            return null
        }
    // A duration of 0 means unknown and only turns off progress reports inside the loop.
    val durationUs = if (sourceFormat.containsKey(MediaFormat.KEY_DURATION)) {
        sourceFormat.getLong(MediaFormat.KEY_DURATION)
    } else {
        0L
    }

    // Declared outside the try as nullable so the finally block can release whatever was created
    // before a failure.
    var outFile: File? = null
    var decoder: MediaCodec? = null
    var encoder: MediaCodec? = null
    var muxer: MediaMuxer? = null
    var muxerStarted = false
    // Becomes true only after the muxer stops and the file is non-empty; otherwise finally deletes
    // outFile.
    var succeeded = false

    try {
        outFile = File.createTempFile("compressed_", ".m4a", context.cacheDir)

        decoder = MediaCodec.createDecoderByType(sourceMime)
        decoder.configure(sourceFormat, null, null, 0)
        decoder.start()

        // Keeps the source sample rate with one channel, so downmixed samples reach the encoder
        // without resampling.
        val targetFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, REENCODE_BITRATE)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024)
        }
        encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        encoder.configure(targetFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        encoder.start()

        muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

        extractor.selectTrack(trackIndex)
        val decodeInfo = MediaCodec.BufferInfo()
        val encodeInfo = MediaCodec.BufferInfo()
        // Container channel count, replaced by the decoder's own output format once it reports
        // one.
        var sourceChannelCount = sourceFormat.getIntegerOrNull(MediaFormat.KEY_CHANNEL_COUNT) ?: 1

        // Holds one downmixed decoder buffer not yet fully sent to the encoder; pendingOffset
        // counts the bytes already sent.
        var pendingBytes: ByteArray? = null
        var pendingOffset = 0
        var inputExhausted = false
        var decoderOutputDone = false
        var encoderInputDone = false
        var encoderOutputDone = false
        // Counts mono samples queued so far; encoder timestamps come from this count, not from
        // decoder timestamps.
        var presentationSamples = 0L
        var outAudioTrack = -1
        var lastReportedProgress = 0f

        while (!encoderOutputDone) {
            // ReencodeAborted is caught below like any other exception, so cancellation returns
            // null and cleans up.
            if (isCancelled()) throw ReencodeAborted()

            // Feed one compressed sample into the decoder, if input is available.
            if (!inputExhausted) {
                val inIndex = decoder.dequeueInputBuffer(CODEC_TIMEOUT_US)
                if (inIndex >= 0) {
                    val buf = decoder.getInputBuffer(inIndex)!!
                    val sampleSize = extractor.readSampleData(buf, 0)
                    // A negative size means the extractor has no more samples, so an empty
                    // end-of-stream buffer is queued.
                    if (sampleSize < 0) {
                        decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputExhausted = true
                    } else {
                        decoder.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }

            // Decoder output -> downmixed pcm bytes waiting to be fed to the encoder.
            if (!decoderOutputDone && pendingBytes == null) {
                // Runs only while pendingBytes is null, so a new decoder buffer never overwrites
                // PCM still waiting for the encoder.
                when (val outIndex = decoder.dequeueOutputBuffer(decodeInfo, CODEC_TIMEOUT_US)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val decoderOutputFormat = decoder.outputFormat
                        // Guard against a decoder outputting something other than the 16-bit
                        // PCM the downmix below assumes, rather than quietly misreading it.
                        val encoding = decoderOutputFormat.getIntegerOrNull(MediaFormat.KEY_PCM_ENCODING)
                        // A format with no encoding key is treated as 16-bit PCM.
                        if (encoding != null && encoding != AudioFormat.ENCODING_PCM_16BIT) {
                            throw ReencodeAborted()
                        }
                        sourceChannelCount = decoderOutputFormat.getIntegerOrNull(MediaFormat.KEY_CHANNEL_COUNT)
                            ?: sourceChannelCount
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> if (outIndex >= 0) {
                        // An empty end-of-stream buffer yields no pending bytes but still marks
                        // decoder output as done.
                        if (decodeInfo.size > 0) {
                            val buf = decoder.getOutputBuffer(outIndex)!!
                            pendingBytes = downmixToMono(buf, decodeInfo, sourceChannelCount)
                            pendingOffset = 0
                        }
                        if (decodeInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            decoderOutputDone = true
                        }
                        // Safe to release right away because downmixToMono copies the samples into
                        // a new array.
                        decoder.releaseOutputBuffer(outIndex, false)
                    }
                }
            }

            // Feed downmixed pcm bytes into the encoder, chunked to its input buffer size.
            if (!encoderInputDone && (pendingBytes != null || decoderOutputDone)) {
                val inIndex = encoder.dequeueInputBuffer(CODEC_TIMEOUT_US)
                if (inIndex >= 0) {
                    val buf = encoder.getInputBuffer(inIndex)!!
                    val pending = pendingBytes
                    if (pending == null) {
                        // Reached only when the decoder is done and nothing is pending. Timestamp
                        // example: 44100 samples at 44100 Hz gives 1,000,000 µs.
                        encoder.queueInputBuffer(
                            inIndex, 0, 0,
                            1_000_000L * presentationSamples / sampleRate,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                        )
                        encoderInputDone = true
                    } else {
                        // Example: 10000 pending bytes with 4096-byte buffers go in as 4096, 4096
                        // and 1808.
                        val chunkSize = minOf(buf.capacity(), pending.size - pendingOffset)
                        buf.clear()
                        buf.put(pending, pendingOffset, chunkSize)
                        encoder.queueInputBuffer(
                            inIndex, 0, chunkSize,
                            1_000_000L * presentationSamples / sampleRate,
                            0,
                        )
                        // Two bytes per mono 16-bit sample, so 4096 bytes advance the clock by
                        // 2048 samples.
                        presentationSamples += chunkSize / 2
                        pendingOffset += chunkSize
                        if (pendingOffset >= pending.size) {
                            pendingBytes = null
                            pendingOffset = 0
                        }
                    }
                }
            }

            // Encoder output -> muxer.
            when (val outIndex = encoder.dequeueOutputBuffer(encodeInfo, CODEC_TIMEOUT_US)) {
                // The muxer track can only be added once the encoder reports its output format,
                // and writes need the muxer started.
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    outAudioTrack = muxer.addTrack(encoder.outputFormat)
                    muxer.start()
                    muxerStarted = true
                }
                MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                else -> if (outIndex >= 0) {
                    val buf = encoder.getOutputBuffer(outIndex)!!
                    // Codec-config and empty buffers are not written as samples, and writes wait
                    // until the muxer has started.
                    if (encodeInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 &&
                        encodeInfo.size > 0 && muxerStarted
                    ) {
                        muxer.writeSampleData(outAudioTrack, buf, encodeInfo)
                        if (durationUs > 0) {
                            val progress = (encodeInfo.presentationTimeUs.toFloat() / durationUs)
                                .coerceIn(0f, 1f)
                            // Reports are at least one percentage point apart: after 0.30, a value
                            // of 0.305 is skipped and 0.31 is reported.
                            if (progress - lastReportedProgress >= 0.01f) {
                                lastReportedProgress = progress
                                onProgress(progress)
                            }
                        }
                    }
                    if (encodeInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        encoderOutputDone = true
                    }
                    encoder.releaseOutputBuffer(outIndex, false)
                }
            }
        }

        // Stopping finishes the MP4 file; clearing the flag keeps finally from stopping the muxer
        // a second time.
        muxer.stop()
        muxerStarted = false
        // An empty output counts as failure.
        if (outFile.length() <= 0L) throw ReencodeAborted()
        onProgress(1f)
        succeeded = true
        return outFile
    } catch (e: Exception) {
        // Any exception, including cancellation or a non-16-bit decoder, ends here as null.
        return null
    } finally {
        // Each release runs in its own runCatching so one throwing call, such as stopping a codec
        // that never started, does not skip the rest.
        runCatching { decoder?.stop() }
        runCatching { decoder?.release() }
        runCatching { encoder?.stop() }
        runCatching { encoder?.release() }
        if (muxerStarted) runCatching { muxer?.stop() }
        runCatching { muxer?.release() }
        runCatching { extractor.release() }
        if (!succeeded) outFile?.delete()
    }
}

/** Converts a 16-bit interleaved PCM buffer to mono 16-bit LE bytes by averaging channels. */
private fun downmixToMono(buf: ByteBuffer, info: MediaCodec.BufferInfo, channelCount: Int): ByteArray {
    // Limits the buffer to the valid bytes that the decoder reported.
    buf.position(info.offset)
    buf.limit(info.offset + info.size)
    // With one channel or fewer, the bytes are copied unchanged.
    if (channelCount <= 1) {
        val mono = ByteArray(info.size)
        buf.get(mono)
        return mono
    }
    // Samples are read as little-endian shorts starting at the position set above.
    val shorts = buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    // Example: a stereo buffer of 4096 bytes holds 2048 shorts, giving 1024 mono samples and 2048
    // output bytes; an incomplete trailing frame is dropped.
    val monoCount = shorts.remaining() / channelCount
    val mono = ByteBuffer.allocate(monoCount * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until monoCount) {
        // Summing in an Int avoids 16-bit overflow; two samples of 32767 average back to 32767,
        // and the division truncates toward zero.
        var sum = 0
        for (c in 0 until channelCount) {
            sum += shorts[i * channelCount + c]
        }
        mono.putShort((sum / channelCount).toShort())
    }
    return mono.array()
}

/**
 * Returns null for an absent key instead of calling getInteger on it.
 */
private fun MediaFormat.getIntegerOrNull(key: String): Int? =
    if (containsKey(key)) getInteger(key) else null
