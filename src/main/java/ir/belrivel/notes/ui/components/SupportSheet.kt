/*
 * Builds the support sheet for a given SupportKind inside AppSheet. The header title, the intro
 * text and each row's action label change with kind. Each row shows one channel's name, brand icon
 * and handle, in the order of supportChannelOrder. Header close and row taps both go through the
 * close function that AppSheet supplies. A row tap passes onChoose(ch) into close instead of
 * calling it directly.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.R
import ir.belrivel.notes.support.SupportChannel
import ir.belrivel.notes.support.SupportKind
import ir.belrivel.notes.support.supportChannelOrder
import ir.belrivel.notes.support.supportHandle
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

@Composable
fun SupportSheet(kind: SupportKind, onChoose: (SupportChannel) -> Unit, onDismiss: () -> Unit) {
    // The close lambda takes the action to run. The header passes onDismiss and each row passes
    // its onChoose call, so every exit from the sheet goes through it.
    AppSheet(onDismiss = onDismiss) { close ->
        SheetHeader(
            title = if (kind == SupportKind.Support) "پشتیبانی" else "کانال آوازه",
            onClose = { close(onDismiss) },
        )
        // The title and this intro text branch on the same test: SupportKind.Support gets the help
        // wording, and any other kind gets the channel-follow wording.
        Text(
            if (kind == SupportKind.Support)
                "سوالت یا مشکلت را برای ما بفرست. چت پشتیبانی تو همان برنامه‌ای که انتخاب می‌کنی باز می‌شود."
            else
                "نکته‌های کوتاه استفاده از آوازه و خبر نسخه‌های تازه. کانال را تو بله یا تلگرام دنبال کن.",
            style = AppType.xs.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal, lineHeight = 21.sp),
            color = DirD.ink2,
            modifier = Modifier.padding(start = 2.dp, end = 2.dp, bottom = 12.dp),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only Telegram is tested, so every other entry in supportChannelOrder gets the Bale
            // label and icon. For example, a list of Telegram then Bale gives a Telegram row, then
            // a Bale row.
            for (ch in supportChannelOrder) {
                val channelLabel = if (ch == SupportChannel.Telegram) "تلگرام" else "بله"
                val brandIcon = if (ch == SupportChannel.Telegram) R.drawable.ic_brand_telegram else R.drawable.ic_brand_bale
                // This depends only on kind, so every row shows the same handle.
                val handle = supportHandle(kind)
                // Support rows use the open-chat label, and rows for any other kind use the follow
                // label.
                val actionLabel = if (kind == SupportKind.Support) "باز کردن" else "دنبال کردن"
                OptionRow(
                    title = channelLabel,
                    // Close the sheet first, then hand the chosen channel on.
                    onClick = { close { onChoose(ch) } },
                    painter = painterResource(brandIcon),
                    subtitle = handle,
                    endAligned = true,
                    actionText = actionLabel,
                )
            }
        }
    }
}
