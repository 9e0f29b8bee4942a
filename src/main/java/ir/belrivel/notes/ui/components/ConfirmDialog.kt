/*
 * Shows a modal confirmation or message dialog: a scrim covers the screen and a centred card fades
 * and scales in over it. ConfirmDialog builds the title, an optional message and one or two
 * full-width buttons, and places them inside DialogCard, which supplies the width limit, shadow,
 * surface and inner padding. The confirm button calls onConfirm; the scrim and the cancel button
 * both receive onDismiss.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Shared by DialogCard as both the ambient and the spot shadow colour.
 */
private val DialogShadow = Color(0x80142546)

/**
 * Themed confirmation / message dialog. [cancelLabel] null → single (OK) button.
 * [destructive] recolours the confirm button as a danger action.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmLabel: String,
    cancelLabel: String? = "انصراف",
    destructive: Boolean = true,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts false so the first frame has a start value and the animated t can rise from 0.
    var visible by remember { mutableStateOf(false) }
    // Runs once when the dialog enters composition, so t goes from 0 to 1 over 250 ms. Nothing in
    // this function sets visible back to false.
    LaunchedEffect(Unit) { visible = true }
    val t by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(250, easing = LinearOutSlowInEasing),
        label = "dialogEnter",
    )

    // Drawn before the Box, so the card sits on top of the scrim.
    Scrim(onDismiss = onDismiss, color = DirD.scrim)

    // The 32 dp padding keeps the card away from the screen edges on narrow screens.
    Box(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        DialogCard(
            modifier = Modifier.graphicsLayer {
                alpha = t
                // Scale goes from 0.96 at t = 0 to 1.0 at t = 1. At t = 0.5 it is 0.96 + 0.02 =
                // 0.98, so the card grows slightly while it fades in.
                scaleX = 0.96f + 0.04f * t
                scaleY = 0.96f + 0.04f * t
            },
        ) {
            Text(
                text = title,
                style = AppType.md.copy(fontWeight = FontWeight.Bold, fontSize = 16.sp),
                color = DirD.ink,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // A blank message is skipped entirely, which gives a title-only dialog with no 6 dp
            // gap.
            if (message.isNotBlank()) {
                Text(
                    text = message,
                    style = AppType.sm.copy(lineHeight = 25.sp, fontSize = 13.sp, fontWeight = FontWeight.Normal),
                    color = DirD.ink2,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp),
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Destructive dialogs give the confirm button the Danger style and the cancel
                // button Primary. Otherwise confirm is Primary and cancel is Ghost.
                AppButton(
                    text = confirmLabel,
                    kind = if (destructive) BtnKind.Danger else BtnKind.Primary,
                    onClick = onConfirm,
                    modifier = Modifier.fillMaxWidth(),
                )
                // A null cancelLabel leaves only the confirm button. onDismiss is then reachable
                // only through the scrim.
                if (cancelLabel != null) {
                    AppButton(
                        text = cancelLabel,
                        kind = if (destructive) BtnKind.Primary else BtnKind.Ghost,
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/** Card container for a dialog (centered, max width 310dp). */
@Composable
fun DialogCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // widthIn comes before fillMaxWidth, so the card fills the available width up to 310 dp. The
    // shadow is applied before the background so it draws beneath the surface. The padding comes
    // last, so it insets the content within the coloured shape.
    Column(
        modifier = modifier
            .widthIn(max = 310.dp)
            .fillMaxWidth()
            .shadow(elevation = 30.dp, shape = Shapes.dialog, ambientColor = DialogShadow, spotColor = DialogShadow)
            .background(DirD.surface, Shapes.dialog)
            .padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { content() }
}
