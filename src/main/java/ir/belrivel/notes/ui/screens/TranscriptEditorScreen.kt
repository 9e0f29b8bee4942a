/*
 * Keeps an editable copy of the transcript in local Compose state and compares it with initial on
 * every recomposition to decide whether closing needs confirmation. The system Back gesture and
 * the header's cancel button both go through one close request, which either closes at once or
 * raises a discard dialog. Confirming that dialog logs an analytics event before closing. Save is
 * gated by saving, and when nothing changed it closes instead of saving.
 */
package ir.belrivel.notes.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.posthog.android.replay.PostHogMaskModifier.postHogMask

import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.EditorHeader
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.components.editorFieldFrame
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Full-screen editor for the raw transcript text. Save hands the edited text to
 * [onSave] (or just closes when nothing changed). Back asks before discarding changes.
 */
@Composable
fun TranscriptEditorScreen(
    initial: String,
    saving: Boolean,
    onSave: (String) -> Unit,
    onClose: () -> Unit,
) {
    // remember has no key, so if a different initial arrives while the screen stays composed, text
    // keeps the current edit; only changed sees the new initial.
    var text by remember { mutableStateOf(initial) }
    var showDiscardDialog by remember { mutableStateOf(false) }
    // This is plain string equality, so typing a letter and deleting it again counts as unchanged,
    // and Back then closes without the dialog.
    val changed = text != initial
    // Shared by BackHandler and the header's cancel, so both paths follow the same unsaved-changes
    // rule.
    val requestClose = { if (changed) showDiscardDialog = true else onClose() }
    // Disabled while the dialog is shown, so a second Back does not run requestClose again
    // underneath the open dialog.
    BackHandler(enabled = !showDiscardDialog, onBack = requestClose)

    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(DirD.surface)
                .imePadding(),
        ) {
            StatusBar()
            // The save lambda checks saving even though saveEnabled already disables the button,
            // so a tap during saving does nothing. Unchanged text calls onClose rather than
            // onSave, which means no save happens for a no-op edit.
            EditorHeader(
                title = "اصلاح متن کامل",
                onCancel = requestClose,
                onSave = { if (!saving) { if (changed) onSave(text) else onClose() } },
                saveEnabled = !saving,
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = Dimens.pad, top = 2.dp, end = Dimens.pad, bottom = 20.dp)
                    .navigationBarsPadding(),
            ) {
                // Raw-text warning.
                Text(
                    text = "این متن، منبع ساخت یادداشت است. اصلاحش در بازسازی‌های بعدی هم اعمال می‌شود.",
                    style = AppType.snippet.copy(fontSize = 11.5.sp, lineHeight = 21.85.sp),
                    color = DirD.ink2,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                        .clip(Shapes.sm)
                        .background(DirD.accentWeak, Shapes.sm)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                )

                // The field fills the remaining space; accent-colored caret.
                var focused by remember { mutableStateOf(false) }
                // weight(1f) gives the field whatever height remains after the two notes. Because
                // the outer column applies imePadding, the field shrinks when the keyboard opens.
                // The focused flag drives the frame styling from editorFieldFrame.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth().editorFieldFrame(focused).padding(12.dp),
                ) {
                    // postHogMask marks the field as masked for PostHog session replay, so the
                    // transcript text it shows is covered in recordings.
                    BasicTextField(
                        value = text,
                        onValueChange = { text = it },
                        textStyle = AppType.body.copy(color = DirD.body, fontSize = 13.sp, lineHeight = 26.sp),
                        cursorBrush = SolidColor(DirD.accent),
                        modifier = Modifier.fillMaxSize().onFocusChanged { focused = it.isFocused }.postHogMask(),
                    )
                }

                Text(
                    text = "فقط جایی که تشخیص گفتار اشتباه شنیده را درست کنید. بازنویسی و خلاصه‌سازی کار یادداشت است، نه این متن.",
                    style = AppType.snippet.copy(fontSize = 11.5.sp, lineHeight = 21.85.sp),
                    color = DirD.ink3,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
            }
        }
        // Confirm clears the flag before calling onClose. Dismiss only clears the flag, so text
        // and the user's edits stay intact.
        if (showDiscardDialog) {
            ConfirmDialog(
                title = "تغییرات ذخیره نشده",
                message = "اگر برگردید، اصلاح شما از بین می‌رود.",
                confirmLabel = "رد کردن تغییرات",
                cancelLabel = "بازگشت به ویرایش",
                onConfirm = {
                    PostHogAnalytics.noteEditDiscarded("transcript")
                    showDiscardDialog = false
                    onClose()
                },
                onDismiss = { showDiscardDialog = false },
            )
        }
    }
}
