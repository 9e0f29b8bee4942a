/*
 * Shows a dismissible sheet that offers an optional update. It stacks a drawn badge, a fixed
 * title, body text chosen from the UpdateInfo, the shared update action area in non-forced mode,
 * and a dismiss button. The UpdateInfo feeds both softBody and UpdateActionArea. The dismiss
 * button routes onDismiss through the close function that AppSheet supplies.
 */
package ir.belrivel.notes.ui.update

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.components.AppSheet
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.update.ApkUpdater
import ir.belrivel.notes.util.fa

/**
 * updater may be null; it is handed as-is to UpdateActionArea alongside info.
 */
@Composable
fun SoftUpdateSheet(
    info: UpdateInfo,
    updater: ApkUpdater?,
    onDismiss: () -> Unit,
) {
    AppSheet(onDismiss = onDismiss) { close ->
        Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
            SoftUpdateBadge(Modifier.fillMaxWidth().height(112.dp))
            Text(
                "نسخه جدید آواژه آماده است",
                color = DirD.ink, textAlign = TextAlign.Center,
                style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
            Text(softBody(info), color = DirD.ink2, textAlign = TextAlign.Center,
                style = AppType.sm.copy(fontWeight = FontWeight.Normal, lineHeight = 26.sp))
            // force is false here because this sheet always keeps a way out through the dismiss
            // button below.
            UpdateActionArea(info, updater, force = false,
                modifier = Modifier.padding(top = 2.dp))
            // The button passes onDismiss to AppSheet's close function instead of calling it
            // directly, so the sheet's own closing step runs first.
            AppButton("بعدا", Modifier.fillMaxWidth(), BtnKind.Ghost) { close(onDismiss) }
        }
    }
}

/**
 * Decorative badge for the soft-update prompt: small accent sparks drawn
 * around the update medallion.
 */
@Composable
private fun SoftUpdateBadge(modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Every shape is placed by a fixed dp offset from the canvas centre, so the decoration
        // stays centred at any width.
        val cx = size.width / 2f; val cy = size.height / 2f
        // Each Triple is (colour, offset from centre, radius), destructured in forEach; for
        // example, the amber spark sits 74dp right of and 34dp above centre.
        listOf(
            Triple(UpdateAccent.Coral, Offset(-72.dp.toPx(), -28.dp.toPx()), 5.dp.toPx()),
            Triple(UpdateAccent.Amber, Offset(74.dp.toPx(), -34.dp.toPx()), 4.dp.toPx()),
            Triple(UpdateAccent.Sky, Offset(84.dp.toPx(), 20.dp.toPx()), 4.5.dp.toPx()),
        ).forEach { (c, p, r) -> drawCircle(c, r, Offset(cx + p.x, cy + p.y)) }
        // The mint circle is a stroked ring, unlike the three filled sparks.
        drawCircle(
            color = UpdateAccent.Mint,
            radius = 6.dp.toPx(),
            center = Offset(cx - 84.dp.toPx(), cy + 22.dp.toPx()),
            style = Stroke(2.5.dp.toPx()),
        )
        // This and the next line cross at centre plus (60dp, 40dp), drawing a plus sign 12dp wide
        // and 12dp tall.
        drawLine(UpdateAccent.Pink, Offset(cx + 54.dp.toPx(), cy + 40.dp.toPx()),
            Offset(cx + 66.dp.toPx(), cy + 40.dp.toPx()), 2.5.dp.toPx(), StrokeCap.Round)
        drawLine(UpdateAccent.Pink, Offset(cx + 60.dp.toPx(), cy + 34.dp.toPx()),
            Offset(cx + 60.dp.toPx(), cy + 46.dp.toPx()), 2.5.dp.toPx(), StrokeCap.Round)
        // The medallion is drawn last, so it paints over anything drawn before it.
        drawUpdateMedallion(center = Offset(cx, cy), radius = 34.dp.toPx())
    }
}

/**
 * A non-blank message wins; otherwise a non-blank latestVersion goes through fa into the versioned
 * text, for example message "" with version "2.1"; otherwise generic text is used. A message of
 * only whitespace counts as blank.
 */
private fun softBody(info: UpdateInfo): String = when {
    info.message.isNotBlank() -> info.message
    info.latestVersion.isNotBlank() ->
        "نسخه ${fa(info.latestVersion)} با بهبودها و رفع اشکال منتشر شد. برای تجربه بهتر به‌روزرسانی کنید."
    else -> "نسخه تازه‌ای از آواژه منتشر شد. برای تجربه بهتر به‌روزرسانی کنید."
}
