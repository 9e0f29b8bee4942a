/*
 * Shows a sheet with a shared note's link, where the user can copy the link, share it, or revoke
 * it after a confirmation. The copy button briefly shows a confirmation state driven by a tap
 * counter and a timed effect. Tapping the revoke row only opens a destructive dialog, and onRevoke
 * is passed to the sheet's close callback only after the user confirms there.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import kotlinx.coroutines.delay

/** ShareSheet — کپی لینک / ارسال، و غیرفعال‌سازی با تأیید. */
@Composable
fun NoteShareSheet(
    url: String,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onRevoke: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A counter rather than a boolean, so every tap gives LaunchedEffect a new key. For example,
    // taps at 0 s and 1 s restart the timer, and the confirmation ends at 2.8 s.
    var copied by remember { mutableIntStateOf(0) }
    var showCopied by remember { mutableStateOf(false) }
    // A key change cancels the running coroutine, including its pending delay, before the new one
    // starts. The guard skips the first composition, where the counter is 0.
    LaunchedEffect(copied) {
        if (copied > 0) {
            showCopied = true
            delay(1800)
            showCopied = false
        }
    }
    // Only this flag opens the confirmation dialog, so tapping the revoke row never revokes by
    // itself.
    var confirmRevoke by remember { mutableStateOf(false) }

    // The dismiss and revoke callbacks go through close instead of being called directly.
    AppSheet(onDismiss = onDismiss) { close ->
        SheetHeader(
            title = "اشتراک‌گذاری با لینک",
            onClose = { close(onDismiss) },
            subtitle = "هر کسی این لینک را داشته باشد می‌تواند این یادداشت را فقط ببیند.",
        )
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // url row
            Row(
                Modifier.fillMaxWidth()
                    .background(DirD.surface2, Shapes.md)
                    .border(1.dp, DirD.line, Shapes.md)
                    .padding(horizontal = 13.dp, vertical = 12.dp),
            ) {
                // Forces left-to-right layout so the URL reads correctly inside the right-to-left
                // UI. Long links are cut to a single line with an ellipsis.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Text(url, color = DirD.ink, style = AppType.snippet.copy(fontSize = 11.5.sp),
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Label and icon follow showCopied. onCopy runs before the counter increments on
                // each tap.
                AppButton(if (showCopied) "کپی شد" else "کپی لینک",
                    kind = BtnKind.Primary, icon = if (showCopied) AppIcons.check else AppIcons.copy,
                    modifier = Modifier.weight(1f),
                    onClick = { onCopy(); copied++ })
                AppButton("هم‌رسانی", kind = BtnKind.Ghost,
                    modifier = Modifier.weight(1f), onClick = onShare)
            }
            // An empty 1dp-high row with a background acts as a divider.
            Row(Modifier.fillMaxWidth().height(1.dp).background(DirD.line)) { }
            // The whole row is the tap target.
            Row(
                Modifier.fillMaxWidth().clickable { confirmRevoke = true }.padding(top = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("غیرفعال‌کردن لینک", color = DirD.fail, style = AppType.noteTitle)
                Text("لینک فورا از کار می‌افتد.", color = DirD.ink2,
                    style = AppType.snippet.copy(fontSize = 11.5.sp))
            }
        }
        if (confirmRevoke) {
            // Dismissing the dialog clears the flag, which removes the dialog.
            // usePlatformDefaultWidth = false lets ConfirmDialog set its own width.
            Dialog(onDismissRequest = { confirmRevoke = false },
                properties = DialogProperties(usePlatformDefaultWidth = false)) {
                ConfirmDialog(
                    title = "لینک غیرفعال شود؟",
                    message = "کسانی که این لینک را دارند دیگر نمی‌توانند یادداشت را ببینند. بعداً می‌توانید لینک تازه بسازید.",
                    confirmLabel = "غیرفعال‌کردن لینک",
                    cancelLabel = "انصراف",
                    destructive = true,
                    onConfirm = { confirmRevoke = false; close(onRevoke) },
                    onDismiss = { confirmRevoke = false },
                )
            }
        }
    }
}
