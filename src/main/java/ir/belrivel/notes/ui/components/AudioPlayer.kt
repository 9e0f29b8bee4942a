/*
 * Renders an audio player row: a round accent play/pause button, a seek track that stretches to
 * fill the space, and a duration label. The caller owns all playback state: playing, progress and
 * duration come in, and taps go out through onToggle and onSeek. Each interaction is attached only
 * when its callback is non-null.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * An audio player bar: the round play/pause button, the track filled to [progress] (0..1) and the
 * [duration] text. A tap on the track calls [onSeek] with the tapped fraction, measured from the
 * start edge; with null callbacks the bar only shows.
 */
@Composable
fun AudioPlayer(
    duration: String,
    modifier: Modifier = Modifier,
    playing: Boolean = false,
    progress: Float = 0f,
    compact: Boolean = false,
    onToggle: (() -> Unit)? = null,
    onSeek: ((Float) -> Unit)? = null,
) {
    // Read on each composition and passed as a pointerInput key, so the tap handler restarts when
    // the direction changes.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Row(
        modifier
            .clip(Shapes.card)
            .background(DirD.surface, Shapes.card)
            .border(1.dp, DirD.line, Shapes.card)
            .padding(if (compact) 8.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Its content description and its icon both follow playing, so they describe the same
        // action.
        Box(
            Modifier
                .size(if (compact) 32.dp else 38.dp)
                .clip(CircleShape)
                .background(DirD.accent, CircleShape)
                .then(if (onToggle != null) Modifier.clickable(role = Role.Button, onClick = onToggle) else Modifier)
                .semantics { contentDescription = if (playing) "توقف" else "پخش" },
            contentAlignment = Alignment.Center,
        ) { AppIcon(if (playing) AppIcons.pause else AppIcons.play, if (compact) 14.dp else 16.dp, DirD.accentInk) }
        // The tap area is taller than the 4dp track. Pointer x runs left to right, so under RTL
        // the fraction is taken from the right edge.
        Box(
            Modifier
                .weight(1f)
                .height(24.dp)
                .then(
                    if (onSeek != null) Modifier.pointerInput(onSeek, rtl) {
                        // Example: on a 200px track, a tap at x 50 gives f 0.25, and under RTL
                        // that becomes 0.75. coerceIn keeps taps past the edges within 0..1.
                        detectTapGestures { o ->
                            val f = (o.x / size.width).coerceIn(0f, 1f)
                            onSeek(if (rtl) 1f - f else f)
                        }
                    } else Modifier
                ),
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(99.dp)).background(DirD.accentWeak)) {
                // The fill takes a clamped fraction of the track width, starting at the start
                // edge. For example, 0.4 fills 40%, counted from the right under RTL.
                Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(DirD.accent))
            }
        }
        // Tabular figures keep every digit the same width, so the label does not shift as its text
        // changes.
        Text(duration, color = DirD.ink2, style = AppType.xs.copy(fontFeatureSettings = "tnum"), softWrap = false, maxLines = 1)
    }
}
