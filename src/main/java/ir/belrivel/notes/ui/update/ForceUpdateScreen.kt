/*
 * Shows a full-screen, non-dismissable update prompt: a status bar on top, a scrollable middle
 * section with an illustration and two texts, and an action area pinned to the bottom. On first
 * composition a flag flips so the illustration fades and scales in. The illustration is drawn on a
 * canvas and pulses its central medallion through an infinite transition, unless animations are
 * turned off. The body text comes from the update info's message, with a fixed fallback. The
 * install action itself is handed to UpdateActionArea in forced mode, along with the updater,
 * which may be null.
 */
package ir.belrivel.notes.ui.update

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.animationsEnabled
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.update.ApkUpdater

@Composable
fun ForceUpdateScreen(info: UpdateInfo, updater: ApkUpdater?) {
    BackHandler(enabled = true) {} // cannot be dismissed
    // The flag starts false and the effect sets it true only after the first composition, so
    // animateFloatAsState animates from 0 to 1. If it started true, the hero would appear at full
    // opacity with no entrance.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    // Eases from 0 to 1 over 360 ms and drives both the alpha and the scale of the hero inside
    // graphicsLayer, so only the drawing layer changes while the animation runs.
    val enterAlpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(durationMillis = 360, easing = LinearOutSlowInEasing),
        label = "heroEnter",
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DirD.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        StatusBar()
        // weight(1f) gives this column all height left over after the status bar and the action
        // column, which keeps the actions at the bottom. The vertical scroll lets a long message
        // overflow without pushing the actions off screen, and CenterVertically centres short
        // content in that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(Dimens.pad),
            verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            UpdateHero(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(232.dp)
                    .graphicsLayer {
                        alpha = enterAlpha
                        // Maps alpha linearly onto a scale from 0.94 to 1.0. For example, alpha 0
                        // gives 0.94, alpha 0.5 gives 0.97, and alpha 1 gives 1.0, so the hero
                        // grows slightly as it fades in.
                        val scale = 0.94f + enterAlpha * 0.06f
                        scaleX = scale
                        scaleY = scale
                    },
            )
            Text(
                "برای ادامه، آواژه را به‌روزرسانی کنید",
                color = DirD.ink,
                textAlign = TextAlign.Center,
                style = AppType.md.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold)
            )
            // Shows the server-supplied message when one is present, otherwise the built-in
            // explanation from forceBody.
            Text(
                forceBody(info),
                color = DirD.ink2,
                textAlign = TextAlign.Center,
                style = AppType.sm.copy(lineHeight = 26.sp, fontWeight = FontWeight.Normal)
            )
        }

        // Actions
        Column(
            modifier = Modifier.fillMaxWidth().padding(Dimens.pad).navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // force = true puts the shared action area into its forced-update mode; the updater is
            // passed through even when null.
            UpdateActionArea(info, updater, force = true)
            Text(
                "بدون به‌روزرسانی نمی‌توان ادامه داد",
                color = DirD.ink2,
                style = AppType.snippet
            )
        }
    }
}

@Composable
private fun UpdateHero(modifier: Modifier = Modifier) {
    val inf = rememberInfiniteTransition(label = "pulse")
    // Swings between 0.92 and 1.12 over 1900 ms and then reverses, so one full grow-and-shrink
    // cycle takes 3800 ms.
    val glow by inf.animateFloat(
        initialValue = 0.92f, targetValue = 1.12f,
        animationSpec = infiniteRepeatable(tween(1900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "glow"
    )
    // When animations are disabled the medallion gets a fixed scale of 1, although the transition
    // above is still created.
    val glowScale = if (animationsEnabled()) glow else 1f
    Canvas(modifier = modifier) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val medallionRadius = 62.dp.toPx()
        // A soft halo, fading from the weak accent at the centre to transparent at a 150 dp
        // radius, sits behind everything else.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(DirD.accentWeak, Color.Transparent),
                center = Offset(cx, cy),
                radius = 150.dp.toPx()
            ),
            radius = 150.dp.toPx(), center = Offset(cx, cy)
        )
        // Each triple is a colour, an offset from the canvas centre in dp, and a dot radius. For
        // example, the first dot is drawn 104 dp left of and 66 dp above the centre.
        listOf(
            Triple(UpdateAccent.Coral, Offset((-104f).dp.toPx(), (-66f).dp.toPx()), 8.dp.toPx()),
            Triple(UpdateAccent.Amber, Offset(102.dp.toPx(), (-78f).dp.toPx()), 5.dp.toPx()),
            Triple(UpdateAccent.Sky, Offset(116.dp.toPx(), 44.dp.toPx()), 7.dp.toPx()),
            Triple(UpdateAccent.Lapis, Offset((-84f).dp.toPx(), 92.dp.toPx()), 6.dp.toPx()),
            Triple(UpdateAccent.Amber, Offset((-116f).dp.toPx(), 30.dp.toPx()), 4.5f.dp.toPx()),
        ).forEach { (color, offset, radius) ->
            drawCircle(color, radius, Offset(cx + offset.x, cy + offset.y))
        }
        drawCircle(
            UpdateAccent.Mint, 9.dp.toPx(), Offset(cx + 84.dp.toPx(), cy - 96.dp.toPx()),
            style = Stroke(width = 3.5.dp.toPx())
        )
        // Draws a plus sign centred at (px, py): each arm reaches ps to either side, so the sign
        // spans 16 dp each way, made from the two round-capped lines below.
        val px = cx - 118.dp.toPx(); val py = cy - 92.dp.toPx(); val ps = 8.dp.toPx()
        drawLine(UpdateAccent.Pink, Offset(px - ps, py), Offset(px + ps, py), 3.5.dp.toPx(), cap = StrokeCap.Round)
        drawLine(UpdateAccent.Pink, Offset(px, py - ps), Offset(px, py + ps), 3.5.dp.toPx(), cap = StrokeCap.Round)
        // The rotation pivot is the centre of the rectangle, since its top-left corner is offset
        // by half its 18 by 10 dp size, so the shape tilts in place.
        rotate(-18f, Offset(cx + 60.dp.toPx(), cy + 96.dp.toPx())) {
            drawRoundRect(
                UpdateAccent.Amber,
                Offset(cx + 60.dp.toPx() - 9.dp.toPx(), cy + 96.dp.toPx() - 5.dp.toPx()),
                androidx.compose.ui.geometry.Size(18.dp.toPx(), 10.dp.toPx()),
                CornerRadius(4.dp.toPx())
            )
        }

        // Drawn last, so the medallion sits over the halo and the decorations.
        drawUpdateMedallion(Offset(cx, cy), medallionRadius, glowScale)
    }
}

/**
 * isNotBlank treats an empty or whitespace-only message as missing, so the fixed fallback text is
 * used in those cases.
 */
private fun forceBody(info: UpdateInfo): String =
    if (info.message.isNotBlank()) info.message
    else "این نسخه دیگر پشتیبانی نمی‌شود. برای استفاده از آواژه، آخرین نسخه را نصب کنید."
