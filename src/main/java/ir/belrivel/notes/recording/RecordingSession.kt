package ir.belrivel.notes.recording

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File

/** The live take as [RecordingService] publishes it, for the capture screen to follow. */
object RecordingSession {
    private val _active = MutableStateFlow(false)
    private val _paused = MutableStateFlow(false)
    private val _elapsed = MutableStateFlow(0)
    private val _amplitude = MutableStateFlow(0)

    /** True from the moment the mic opens until the take is stopped or cancelled. */
    val active: StateFlow<Boolean> = _active
    val paused: StateFlow<Boolean> = _paused

    /** Recorded seconds, paused time left out. */
    val elapsed: Flow<Int> = _elapsed

    /** The recorder's max amplitude (0..32767) since the previous tick. */
    val amplitude: StateFlow<Int> = _amplitude

    /** Absolute path of the take being recorded, or null. */
    @Volatile
    var takePath: String? = null
        private set

    internal fun begin(file: File) {
        takePath = file.absolutePath
        _elapsed.value = 0
        _paused.value = false
        _active.value = true
    }

    internal fun tick(seconds: Int, level: Int) {
        _elapsed.value = seconds
        _amplitude.value = level
    }

    internal fun setPaused(paused: Boolean) {
        _paused.value = paused
    }

    internal fun end() {
        _active.value = false
        _paused.value = false
        _amplitude.value = 0
        takePath = null
    }
}
