/*
 * Draws a recording screen with three parts: a header holding a close button and a minutes chip, a
 * centred stage with a status pill, an elapsed timer and a live waveform, and a row of
 * pause/resume and finish controls. Everything shown comes from parameters except one local flag,
 * which opens the discard dialog; both the close button and the system back press set it.
 * Confirming the dialog clears the flag and then calls onDiscard. A null toggle or stop callback
 * leaves that control with no click handler, so the preview can render with no arguments.
 */
package ir.belrivel.notes.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.CircleIconButton
import ir.belrivel.notes.ui.components.DiscardKind
import ir.belrivel.notes.ui.components.DiscardTakeDialog
import ir.belrivel.notes.ui.components.HomeIndicator
import ir.belrivel.notes.ui.components.LiveWave
import ir.belrivel.notes.ui.components.MinutesChip
import ir.belrivel.notes.ui.components.PillKind
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.components.StatusPill
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.fa
import ir.belrivel.notes.util.formatElapsed

@Composable
fun RecordingScreen(
    modifier: Modifier = Modifier,
    elapsedSec: Int? = null,
    minutesLeft: Int? = null,
    paused: Boolean = false,
    levels: List<Float> = emptyList(),
    onDiscard: (() -> Unit)? = null,
    onTogglePause: (() -> Unit)? = null,
    onStop: (() -> Unit)? = null,
) {
    // The caller never sees this flag. Once the screen sets it, only the dialog's confirm and keep
    // callbacks set it back to false.
    var showDiscard by remember { mutableStateOf(false) }
    // The handler is disabled while the dialog is open, so back presses during that time are not
    // caught here.
    BackHandler(enabled = !showDiscard) { showDiscard = true }
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(DirD.bg), horizontalAlignment = Alignment.Start) {
            StatusBar()
            // header
            Row(
                Modifier.fillMaxWidth().padding(start = Dimens.pad, end = Dimens.pad, top = 4.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircleIconButton(AppIcons.close, iconSize = 18.dp) { showDiscard = true }
                MinutesChip(minutesLeft)
            }

            // stage
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(40.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // When paused, the pill is muted and steady. While recording, it uses the Bad kind
                // and pulses.
                StatusPill(
                    if (paused) "مکث" else "در حال ضبط",
                    if (paused) PillKind.Muted else PillKind.Bad,
                    dot = true,
                    pulsing = !paused,
                )
                // A null elapsedSec shows the fixed fa("00:47") text instead of a formatted count.
                // With no soft wrap and one line at most, the timer never breaks onto a second
                // line.
                Text(
                    text = if (elapsedSec != null) formatElapsed(elapsedSec) else fa("00:47"),
                    style = AppType.timer.copy(fontSize = 44.sp),
                    color = DirD.ink,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                )
                // The wave fills the width on narrow screens but stops growing at 384dp.
                LiveWave(levels, modifier = Modifier.widthIn(max = 384.dp).fillMaxWidth().height(80.dp))
            }

            // controls
            Row(
                Modifier.fillMaxWidth().padding(32.dp),
                horizontalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Bottom,
            ) {
                // The label and the icon both follow paused, so a paused take shows the resume
                // label with the play icon. RecSide adds a click handler only when onTogglePause
                // is non-null.
                CtrlButton(if (paused) "ادامه" else "مکث", DirD.headerIcon) {
                    RecSide(if (paused) AppIcons.play else AppIcons.pause, onClick = onTogglePause)
                }
                // At 80dp, the finish circle is larger than the 64dp side button. The row's Bottom
                // alignment keeps both labels on one baseline despite the different heights.
                CtrlButton("پایان", DirD.accent, bold = true) {
                    Box(
                        Modifier.size(80.dp).clip(CircleShape).background(DirD.accent, CircleShape)
                            .then(if (onStop != null) Modifier.clickable(onClick = onStop) else Modifier),
                        contentAlignment = Alignment.Center,
                    ) { AppIcon(AppIcons.check, size = 34.dp, tint = DirD.accentInk) }
                }
            }
            HomeIndicator()
        }

        // The dialog is drawn after the column inside the same Box, so it sits on top of the
        // screen. A null elapsedSec is passed to it as 0.0 seconds.
        if (showDiscard) {
            DiscardTakeDialog(
                DiscardKind.Exit,
                sec = (elapsedSec ?: 0).toDouble(),
                onConfirm = { showDiscard = false; onDiscard?.invoke() },
                onKeep = { showDiscard = false },
            )
        }
    }
}

/**
 * Stacks the given button slot above a one-line label with a 6dp gap. The bold flag only switches
 * the label's weight to SemiBold.
 */
@Composable
private fun CtrlButton(label: String, tint: Color, bold: Boolean = false, button: @Composable () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        button()
        Text(
            label,
            color = tint,
            softWrap = false,
            maxLines = 1,
            style = AppType.sm.copy(fontSize = 12.sp, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal),
        )
    }
}

/**
 * Clipping to a circle before adding clickable keeps the touch area and the ripple inside the 64dp
 * circle.
 */
@Composable
private fun RecSide(icon: ImageVector, size: Dp = 22.dp, onClick: (() -> Unit)? = null) {
    Box(
        Modifier.size(64.dp).clip(CircleShape)
            .background(DirD.surface, CircleShape)
            .border(1.dp, DirD.line, CircleShape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, size = size, tint = DirD.headerIcon) }
}

/**
 * Calls the screen with every default, so the timer shows the fixed text and both controls have no
 * click handlers.
 */
@Preview
@Composable
private fun RecordingScreenPreview() = AvajeTheme { RecordingScreen() }
