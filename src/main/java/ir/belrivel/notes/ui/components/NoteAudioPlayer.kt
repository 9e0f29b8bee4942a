package ir.belrivel.notes.ui.components

import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import ir.belrivel.notes.util.formatElapsed
import kotlinx.coroutines.delay
import java.io.File

/**
 * Plays a note's local audio [file] in an [AudioPlayer], with [AudioPlaybackState] as its state.
 * Each new [seekRequestKey] with a [seekRequestMs] jumps there and plays. A file the player cannot
 * open leaves the bar inert. The time shows the position once playback has moved, else the length.
 */
@Composable
fun NoteAudioPlayer(
    file: File,
    modifier: Modifier = Modifier,
    seekRequestMs: Int? = null,
    seekRequestKey: Int = 0,
    compact: Boolean = false,
) {
    val state = remember(file) { AudioPlaybackState() }
    val player = remember(file) { MediaPlayer() }
    DisposableEffect(player) {
        runCatching {
            player.setDataSource(file.path)
            player.prepare()
            state.durationMs = player.duration.toLong()
        }
        player.setOnCompletionListener {
            state.playing = false
            state.positionMs = 0L
            it.seekTo(0)
        }
        onDispose { player.release() }
    }
    // While playing, the position is read five times a second.
    LaunchedEffect(player, state.playing) {
        while (state.playing) {
            state.positionMs = player.currentPosition.toLong()
            delay(200)
        }
    }
    LaunchedEffect(player, seekRequestKey) {
        val ms = seekRequestMs ?: return@LaunchedEffect
        if (state.durationMs <= 0L) return@LaunchedEffect
        player.seekTo(ms)
        state.positionMs = ms.toLong()
        player.start()
        state.playing = true
    }
    val ready = state.durationMs > 0L
    AudioPlayer(
        duration = formatElapsed(((if (state.positionMs > 0L) state.positionMs else state.durationMs) / 1000).toInt()),
        modifier = modifier,
        playing = state.playing,
        progress = if (ready) state.positionMs.toFloat() / state.durationMs else 0f,
        compact = compact,
        onToggle = if (!ready) null else {
            {
                if (state.playing) player.pause() else player.start()
                state.playing = !state.playing
            }
        },
        onSeek = if (!ready) null else { f ->
            val ms = (f * state.durationMs).toInt()
            player.seekTo(ms)
            state.positionMs = ms.toLong()
        },
    )
}
