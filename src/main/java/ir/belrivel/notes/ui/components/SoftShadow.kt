package ir.belrivel.notes.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import ir.belrivel.notes.ui.theme.DirD

/** A faint shadow in the shadow tint; it does not clip, so callers clip after it. */
fun Modifier.softShadow(elevation: Dp, shape: Shape): Modifier =
    shadow(elevation, shape, clip = false, ambientColor = SoftShadowInk, spotColor = SoftShadowInk)

private val SoftShadowInk = DirD.shadowTint.copy(alpha = 0.16f)
