/*
 * Builds a bottom sheet that lists the ways to reach the app, with one row per channel in the
 * given order, under a header and an explanatory note. Picking a row and dismissing from the
 * header both go through the `close` callback that `AppSheet` supplies. Each path hands its own
 * action, `onChoose` or `onDismiss`, to `close` rather than calling it directly. `ChannelLineRow`
 * turns each channel into an `OptionRow`, taking its texts from `line()`, picking an icon per
 * channel and highlighting the recommended channel.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.support.AppChannel
import ir.belrivel.notes.support.line
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

@Composable
fun ChannelsSheet(
    channels: List<AppChannel>,
    recommended: AppChannel?,
    onChoose: (AppChannel) -> Unit,
    onDismiss: () -> Unit,
) {
    AppSheet(onDismiss = onDismiss) { close ->
        SheetHeader("راه‌های دیگر دسترسی به آواژه", { close(onDismiss) })
        Text(
            text = "همه‌جا همین حساب و همین یادداشت‌هاست. هرجا راحت‌تری ضبط کن، بقیه‌جاها هم می‌بینیش.",
            modifier = Modifier.padding(start = 2.dp, end = 2.dp, bottom = 12.dp),
            color = DirD.ink2,
            style = AppType.xs.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal, lineHeight = 21.sp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            channels.forEach { channel ->
                ChannelLineRow(
                    channel = channel,
                    recommended = channel == recommended,
                    onClick = { close { onChoose(channel) } },
                )
            }
        }
    }
}

@Composable
private fun ChannelLineRow(
    channel: AppChannel,
    recommended: Boolean,
    onClick: () -> Unit,
) {
    val line = channel.line()
    OptionRow(
        title = line.title,
        onClick = onClick,
        icon = when (channel) {
            AppChannel.Telegram -> AppIcons.paperPlane
            AppChannel.Bale -> AppIcons.chat
            AppChannel.Web -> AppIcons.globe
            AppChannel.Extension -> AppIcons.monitor
        },
        subtitle = line.line,
        enabled = channel != AppChannel.Web,
        actionText = line.action,
        tone = if (recommended) OptionTone.Recommended else OptionTone.Normal,
    )
}
