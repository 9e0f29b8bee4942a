package ir.belrivel.notes.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Popup

import ir.belrivel.notes.R
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.fa

/**
 * Chrome shared by every full-screen flow overlay: status bar, a row with a
 * close button and a [StepProgress], then a centered body column.
 *
 * The body fades in whenever [step] changes (first entry included).
 *
 * With no [actions], the whole body scrolls and centers. With [actions]
 * (pinned at the bottom), only the body scrolls and the overlay sits on a
 * hairline divider.
 *
 * Navigation stays with the caller — here `step` only drives the fade
 * and [StepProgress], `onBack` the close button.
 *
 * @param steps number of progress segments.
 * @param actions optional bottom region pinned above the navigation bar and IME.
 * @param trailing optional header row action after the progress bar.
 */
@Composable
fun FlowFrame(
    step: Int,
    steps: Int,
    onBack: () -> Unit,
    title: String,
    modifier: Modifier = Modifier,
    closeLabel: String = "بستن",
    subtitle: String? = null,
    trailing: @Composable (() -> Unit)? = null,
    actions: @Composable (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Fade the body in whenever the step changes.
    val fade = remember(step) { Animatable(0f) }
    // The Animatable is keyed on step, so each step change builds a fresh one at 0 and the
    // body starts invisible, then reaches full opacity in 260 ms. The overlay reads the same
    // value, so it fades in together with the body.
    LaunchedEffect(step) { fade.animateTo(1f, tween(260, easing = FastOutSlowInEasing)) }
    val body = @Composable {
        Column(
            Modifier.fillMaxWidth().graphicsLayer { alpha = fade.value },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title)
            subtitle?.let { Text(it) }
            content()
        }
    }
    // The union pads by the larger of the navigation bar and the IME, so the bottom edge clears
    // the keyboard whenever it is shown.
    val bottomInsets = WindowInsets.navigationBars.union(WindowInsets.ime)

    Column(
        modifier = modifier.fillMaxSize().pointerInput(Unit) {
            // Keep touches from reaching whatever lies beneath the frame.
            awaitPointerEventScope {
                while (true) {
                    // The pointerInput block is keyed on Unit, so it never restarts, and this loop
                    // only ends when the frame leaves composition. Every change is consumed, so
                    // taps and drags never reach content drawn beneath the frame.
                    awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
        }.background(DirD.bg)
    ) {
        StatusBar()

        // ── Header: close · progress · actions ───────────────────────
        Row(modifier = Modifier.fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 4.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircleIconButton(
                icon = AppIcons.close,
                onClick = onBack,
                modifier = Modifier.semantics { contentDescription = closeLabel },
                iconSize = 18.dp,
            )
            StepProgress(
                current = step,
                total = steps,
                modifier = Modifier.weight(1f),
            )
            trailing?.invoke()
        }

        if (actions == null) {
            // Only the BODY scrolls (the header above stays fixed). The column
            // may stretch to full height so the step centers when it fits, but a
            // taller step simply scrolls.
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Inside verticalScroll the height is unbounded. The min height of maxHeight
                    // (the viewport height from BoxWithConstraints) lets Arrangement.Center center
                    // a short step. The inset padding sits inside the scrolled column, so it
                    // scrolls away with the content.
                    Column(
                        Modifier.fillMaxWidth()
                            .heightIn(min = this@BoxWithConstraints.maxHeight)
                            .windowInsetsPadding(bottomInsets)
                            .padding(horizontal = 20.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) { body() }
                }
            }
        } else {
            // Only the body scrolls; the overlay stays pinned below it.
            Column(
                Modifier.weight(1f).fillMaxWidth().windowInsetsPadding(bottomInsets),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The weight is applied with fill = false, so a short body takes only its own
                // height and the parent's Center arrangement centers body and overlay as a pair. A
                // tall body is capped at the remaining space and scrolls, while the overlay stays
                // visible.
                Column(
                    Modifier.weight(1f, fill = false).fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { body() }

                // The overlay's width is capped at 384 dp after its 20 dp side padding, and its
                // opaque background sits under the hairline.
                Column(
                    Modifier.padding(horizontal = 20.dp).widthIn(max = 384.dp)
                        .fillMaxWidth()
                        .background(DirD.bg)
                        .graphicsLayer { alpha = fade.value }
                ) {
                    Spacer(Modifier.fillMaxWidth().height(1.dp).background(DirD.line2))
                    Box(
                        Modifier.fillMaxWidth()
                            .padding(top = 12.dp, bottom = 16.dp)
                    ) { actions() }
                }
            }
        }
    }
}

/**
 * The flow's chrome progress bar: [total] equal segments, the leading
 * [current] lit in the accent color. Segment colors animate via [animateColorAsState].
 */
@Composable
fun StepProgress(current: Int, total: Int, modifier: Modifier = Modifier) {
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Decide color per segment, then animate each independently so a single
    // advance only affects one segment instead of restarting the whole batch.
    val colors = (0 until total).map { i ->
        val target = if (i < current) DirD.accent else DirD.aline
        // Each animateColorAsState is tied to its position in the loop. Changing total adds or
        // drops animations at the end, while earlier segments keep their running state.
        animateColorAsState(
            targetValue = target,
            animationSpec = tween(300, easing = FastOutSlowInEasing),
            label = "stepSegment",
        ).value
    }
    // fa formats the step numbers for the spoken description. The description is present even when
    // total is 0 and nothing is drawn.
    Canvas(modifier = modifier.height(3.dp).semantics { contentDescription = "مرحله ${fa(current)} از ${fa(total)}" }) {
        // This guard avoids dividing by zero below; colors is already empty in that case.
        if (total <= 0) return@Canvas
        val gap = 6.dp.toPx()
        // Worked example: a 300 px wide bar, total = 5 and a 12 px gap (6 dp at density 2) gives
        // (300 - 4 * 12) / 5 = 50.4 px per segment.
        val w = (size.width - gap * (total - 1)) / total
        val corner = CornerRadius(size.height / 2, size.height / 2)
        colors.forEachIndexed { i, c ->
            // Flip for RTL so the lit ("done") segments fill from the right.
            val x = if (isRtl) size.width - (i * (w + gap)) - w else i * (w + gap)
            drawRoundRect(
                color = c,
                topLeft = Offset(x, 0f),
                size = Size(w, size.height),
                cornerRadius = corner,
            )
        }
    }
}

/** Quiet secondary navigation: small tappable texts. */
@Composable
fun FlowLinks(links: List<FlowLink>) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally),
    ) {
        links.forEach { link ->
            Text(
                text = link.label,
                color = if (link.danger) DirD.fail else DirD.body,
                style = AppType.sm.copy(fontSize = 13.sp),
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = link.onClick).padding(horizontal = 8.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * Minutes hint chip with a clock icon; tapping it toggles an explanatory popup
 * anchored 40dp below the chip's start edge.
 */
@Composable
fun MinutesChip(minutes: Int?) {
    var open by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    Box {
        Chip(
            text = if (minutes != null) "${fa(minutes)} دقیقه" else "– دقیقه",
            icon = AppIcons.clock,
            onClick = { open = !open },
        )
        if (open) {
            // Below the chip, anchored to its leading (start) edge.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, density.run { 40.dp.roundToPx() }),
                onDismissRequest = { open = false },
            ) {
                MinutesChipTip.content()
            }
        }
    }
}

// ── Previews ─────────────────────────────────────────────────────────
@Preview
@Composable
private fun FlowFramePreview() = AvajeTheme {
    Column(Modifier.background(DirD.bg)) {
        FlowFramePreviewContent.content()
    }
}
