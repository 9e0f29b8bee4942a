/*
 * Draws a one-line, pill-shaped status label whose colors come from a PillKind through the private
 * tone lookup. StatusPill resolves the tone once, paints a rounded background and a 1 dp border in
 * that tone, then lays out an optional leading indicator and the text in a centered row with 6 dp
 * between them.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Because this when is an expression, it must cover every PillKind, so a new kind will not compile
 * until it gets a tone here.
 */
private fun tone(kind: PillKind): PillTone = when (kind) {
    PillKind.Run -> PillTone(DirD.accentWeak, DirD.aline, DirD.accent)
    PillKind.Ok -> PillTone(DirD.okWeak, DirD.okLine, Color(0xFF067647))
    PillKind.Bad -> PillTone(DirD.failWeak, DirD.failLine, DirD.fail)
    PillKind.Muted -> PillTone(DirD.surface2, DirD.line, Color(0xFF626B79))
}

/**
 * Status pill. `kind` carries the color weight; `dot` shows a leading dot
 * (pulsing when `pulsing` is set), and a running pill without a dot shows a spinner.
 */
@Composable
fun StatusPill(
    text: String,
    kind: PillKind,
    modifier: Modifier = Modifier,
    dot: Boolean = false,
    pulsing: Boolean = false,
) {
    val tone = tone(kind)
    Row(
        modifier = modifier
            .background(tone.bg, Shapes.pill)
            .border(1.dp, tone.line, Shapes.pill)
            .padding(horizontal = 9.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The branches are tried in order, so a dot beats the spinner: a Run pill with dot = true
        // shows a dot, pulsing without dot adds nothing, and non-Run kinds without a dot get no
        // indicator.
        when {
            dot && pulsing -> PulsingDot(tone.fg)
            dot -> Box(
                modifier = Modifier
                    .size(7.dp)
                    .background(tone.fg, CircleShape),
            )
            kind == PillKind.Run -> CircularProgressIndicator(
                modifier = Modifier.size(11.dp),
                color = DirD.accent,
                strokeWidth = 1.5.dp,
            )
        }
        // With wrapping off and one line allowed, long text is clipped rather than making the pill
        // taller.
        Text(
            text = text,
            style = AppType.chip.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium),
            color = tone.fg,
            softWrap = false,
            maxLines = 1,
        )
    }
}
