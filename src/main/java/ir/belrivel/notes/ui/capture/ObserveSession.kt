package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.recording.RecordingSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

/** Keeps mapping [RecordingSession] updates onto [_state] and [_levels] until recording stops. */
internal suspend fun CaptureViewModel.observeSessionJobs(scope: CoroutineScope) {
    val timerJob = scope.launch {
        RecordingSession.elapsed.collect { elapsed ->
            val s = _state.value
            if (s is CaptureState.Recording) _state.value = s.copy(seconds = elapsed)
        }
    }
    val pauseJob = scope.launch {
        RecordingSession.paused.collect { paused ->
            (_state.value as? CaptureState.Recording)?.let { s ->
                _state.value = s.copy(paused = paused)
            }
        }
    }
    // Drive the waveform from the recorder's mic amplitude; bars drop to zero while
    // paused, and the tick keeps the bar profile moving otherwise.
    val levelJob = scope.launch {
        var tick = 0
        var smoothed = 0f
        while (true) {
            if (RecordingSession.paused.value) {
                // Same 34-bar count as the live profile, so the waveform keeps its width while
                // paused.
                _levels.value = List(WAVE_BARS) { 0f }
            } else {
                // Amplitude over 32767 is clamped to 0..1, then square-rooted so quiet input still
                // shows: 8192 gives 0.25, then 0.5.
                val raw = sqrt((RecordingSession.amplitude.value / 32767f).coerceIn(0f, 1f))
                // Light smoothing so bars don't jitter frame-to-frame.
                smoothed = smoothed * 0.4f + raw * 0.6f
                tick++
                _levels.value = List(WAVE_BARS) { i ->
                    val individual = abs(sin(i * 1.7 + tick * 0.55)).toFloat()
                    (smoothed * (0.35f + individual * 0.65f)).coerceIn(0f, 1f)
                }
            }
            // About 20 frames per second.
            delay(50)
        }
    }
    // Stop the collectors once the session is no longer active.
    RecordingSession.active.first { !it }
    // Reached only after active turns false; the three loops never end on their own, so they must
    // be cancelled here.
    timerJob.cancel()
    pauseJob.cancel()
    levelJob.cancel()
}

internal suspend fun CaptureViewModel.awaitStarted(): Boolean =
    RecordingSession.active.first { it }
