package ir.belrivel.notes.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import ir.belrivel.notes.recording.TakeStore
import java.io.File
import java.io.IOException

/** Mic capture to an m4a/AAC file. */
class AudioRecorder(private val context: Context) {

    /**
     * A non-null recorder means a take is in progress; isRecording and currentFile both key off
     * it.
     */
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var paused = false
    val isRecording: Boolean get() = recorder != null
    val isPaused: Boolean get() = paused

    /** Max amplitude since the last call — poll for the level meter. */
    val maxAmplitude: Int
        get() = recorder.let { r -> if (r == null) 0 else runCatching { r.maxAmplitude }.getOrDefault(0) }

    /** The file being recorded, or null when nothing is recording. */
    val currentFile: File? get() = if (recorder != null) outputFile else null

    @Throws(IOException::class)
    fun start(): File {
        val file = TakeStore.newFile(context)
        // On Android S and later the Context constructor is used; the no-argument one is
        // deprecated there.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioSamplingRate(16_000)
        r.setAudioEncodingBitRate(64_000)
        r.setOutputFile(file.absolutePath)
        // prepare() must come after every setter and before start().
        try {
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            file.delete()
            throw e
        }
        // State is stored only after start() succeeds, so a throw leaves this recorder idle.
        recorder = r
        outputFile = file
        paused = false
        return file
    }

    /** Pause the in-progress take. */
    fun pause() {
        val r = recorder ?: return
        if (paused) return
        // paused flips only when the platform call succeeds.
        runCatching { r.pause() }.onSuccess { paused = true }
    }

    /** Resume a paused take. */
    fun resume() {
        val r = recorder ?: return
        if (!paused) return
        runCatching { r.resume() }.onSuccess { paused = false }
    }

    /** Stop and return the finished file, or null if nothing was recording. */
    fun stop(): File? {
        val r = recorder ?: return null
        return try {
            r.stop()
            outputFile
        } catch (e: RuntimeException) {
            // stop() fails when no data was recorded; drop a near-empty file.
            outputFile?.takeIf { it.length() < 1024 }?.delete()
            null
        } finally {
            // Runs whether stop() succeeded or threw, so the recorder is always released and
            // reset.
            r.release()
            recorder = null
            paused = false
        }
    }
}
