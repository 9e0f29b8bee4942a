/*
 * Shared Compose building blocks for the notes screens, all drawing their colours from DirD, text
 * styles from AppType and corner shapes from Shapes. GroupedCard is a rounded, bordered column
 * meant to hold rows, and GroupDivider gives a full-width hairline. The label composables,
 * InfoBanner and StatusCircle pick a palette from simple flags or a tone. editorFieldFrame is a
 * Modifier chain that changes both its drawing and its border colour with focus.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

// ─────────────────────────────────────────────────────────────────────────────
// bloques compartidos
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun GroupedCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip, background and border all use Shapes.card, so children are cut to the same rounded
    // corners the border traces. Sizing is appended after the caller's modifier.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(Shapes.card)
            .background(DirD.surface, Shapes.card)
            .border(1.dp, DirD.line, Shapes.card),
        content = content,
    )
}

@Composable
fun GroupDivider() {
    // This is a 1dp full-width rule in DirD.line2; it has no padding of its own.
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(DirD.line2)
    )
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier, topPadding: Dp = 20.dp) {
    // With softWrap off and maxLines 1, a long label stays on one line instead of pushing rows
    // down. The top gap defaults to 20dp and can be shrunk through topPadding.
    Text(
        text,
        modifier = modifier.padding(start = 4.dp, top = topPadding, bottom = 8.dp),
        color = DirD.ink2,
        softWrap = false,
        maxLines = 1,
        style = AppType.xs.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
    )
}

@Composable
fun FormLabel(text: String, modifier: Modifier = Modifier) {
    // This uses the same 12sp semibold style as SectionLabel, but it can wrap and only adds a 6dp
    // bottom gap.
    Text(
        text,
        modifier = modifier.padding(bottom = 6.dp),
        color = DirD.headerIcon,
        style = AppType.xs.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
    )
}

/** Banner informativo: texto plano sobre fondo suave, a todo el ancho. */
@Composable
fun InfoBanner(
    text: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    centered: Boolean = false,
) {
    // The single isError flag switches the background, the text colour and the weight together.
    // The centered flag only changes alignment.
    val bg = if (isError) DirD.failWeak else DirD.accentWeak
    // Error: peso regular. Acento: semibold.
    val textStyle = AppType.sm.copy(
        fontSize = 12.5.sp,
        fontWeight = if (isError) FontWeight.Normal else FontWeight.SemiBold,
        lineHeight = 21.sp,
    )
    val fg = if (isError) DirD.fail else DirD.accent
    val align = if (centered) TextAlign.Center else TextAlign.Start
    Text(
        text,
        modifier = modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = fg,
        textAlign = align,
        style = textStyle,
    )
}

@Composable
fun StatusCircle(icon: ImageVector, tone: CircleTone, modifier: Modifier = Modifier, size: Dp = 26.dp) {
    // The when has no else branch, so every new CircleTone value needs its own weak/strong colour
    // pair here.
    val (bg, fg) = when (tone) {
        CircleTone.Ok -> DirD.okWeak to DirD.ok
        CircleTone.Bad -> DirD.failWeak to DirD.fail
        CircleTone.Accent -> DirD.accentWeak to DirD.accent
    }
    // The circle is always 56dp. The size parameter only reaches the icon, so the default gives a
    // 26dp icon centred in a 56dp disc.
    Box(
        modifier = modifier
            .size(56.dp)
            .clip(CircleShape)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(icon, size, fg)
    }
}

/**
 * Marco de los campos del editor: con foco, dibuja un anillo de 3dp
 * (`DirD.aline`) detrás del contenido, fuera del recorte, y el borde pasa a
 * color acento.
 */
fun Modifier.editorFieldFrame(focused: Boolean): Modifier = this
    .then(
        if (focused) {
            Modifier.drawBehind {
                // A stroke is centred on its path. Shifting the rect by half the ring and growing
                // it by a full ring puts the whole band outside the field. With a 3dp ring, the
                // rect starts at -1.5dp and the paint spans -3dp to 0.
                val ring = 3.dp.toPx()
                // The corner radius is 10dp plus half the ring, which keeps the band's inner edge
                // on a 10dp corner.
                drawRoundRect(
                    color = DirD.aline,
                    topLeft = Offset(-ring / 2f, -ring / 2f),
                    size = Size(size.width + ring, size.height + ring),
                    cornerRadius = CornerRadius(10.dp.toPx() + ring / 2f),
                    style = Stroke(width = ring),
                )
            }
        } else Modifier,
    )
    .clip(Shapes.control)
    .background(DirD.surface, Shapes.control)
    .border(1.dp, if (focused) DirD.accent else DirD.line, Shapes.control)
