/*
 * Renders a dismissible card that suggests one AppChannel. cardCopy supplies the title, body and
 * action texts, and a when-expression picks the channel's icon. The caller's two callbacks are
 * wired to the action link and to the close button. The card keeps no state of its own.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.support.AppChannel
import ir.belrivel.notes.support.cardCopy
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Whether the card goes away on dismiss is up to the caller, because onDismiss is only forwarded
 * to the close button's click handler.
 */
@Composable
fun ChannelCard(
    channel: AppChannel,
    onAct: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val texts = cardCopy(channel)
    val shape = Shapes.card
    // clip comes before background so the fill follows the card shape, and the border uses the
    // same shape so the outline matches it.
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DirD.accentWeak)
            .border(1.dp, DirD.aline, shape),
    ) {
        // The 44dp end padding keeps text clear of the close button, which takes 10dp padding plus
        // 28dp size, or 38dp.
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 16.dp, end = 44.dp, bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Channel icon
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(DirD.surface),
                contentAlignment = Alignment.Center,
            ) {
                // The when has no else branch, so a new AppChannel value fails to compile until it
                // gets a glyph here.
                val glyph = when (channel) {
                    AppChannel.Telegram -> AppIcons.paperPlane
                    AppChannel.Bale -> AppIcons.chat
                    AppChannel.Web -> AppIcons.globe
                    AppChannel.Extension -> AppIcons.monitor
                }
                AppIcon(glyph, size = 20.dp, tint = DirD.accent)
            }
            // weight(1f) gives the text column the width left after the 36dp icon and the 12dp
            // gap.
            Column(Modifier.weight(1f)) {
                Text(texts.title, style = AppType.sm.copy(fontWeight = FontWeight.SemiBold), color = DirD.ink)
                Text(texts.body,
                    style = AppType.xs.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal, lineHeight = 19.8.sp),
                    color = DirD.ink2, modifier = Modifier.padding(top = 2.dp))
                // Only this link row is clickable, not the whole card, and clip before clickable
                // keeps the ripple inside the 8dp corners.
                Row(
                    Modifier.padding(top = 8.dp).clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClick = onAct),
                    horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(texts.action, style = AppType.xs.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        color = DirD.accent, maxLines = 1)
                    AppIcon(AppIcons.chevronL, size = 12.dp, tint = DirD.accent)
                }
            }
        }
        // This Box is declared after the Row, so it draws on top at the top-end corner; its
        // semantics label names this icon-only button for screen readers.
        Box(
            Modifier.align(Alignment.TopEnd).padding(10.dp).size(28.dp)
                .clip(CircleShape)
                .clickable(onClick = onDismiss)
                .semantics { contentDescription = "بستن پیشنهاد" },
            contentAlignment = Alignment.Center,
        ) { AppIcon(AppIcons.close, size = 14.dp, tint = DirD.ink3) }
    }
}
