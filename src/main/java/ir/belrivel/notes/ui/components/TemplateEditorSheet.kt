/*
 * Edits a template inside a modal bottom sheet and guards every way of closing it while edits are
 * unsaved. The outer composable owns flags for close, dirty and discard state, and it routes the
 * drag/scrim, BACK and header-close paths into one confirmation dialog. The inner content
 * composable holds the form value, which it seeds once from the initial value. It reports
 * dirtiness upward through onDirtyChange, validates the form, and keeps the submit footer pinned
 * below a scrolling body. Submit and delete pass the caller a callback that sets savedClose. The
 * sheet closes only after the caller invokes that callback and submitting has turned false.
 */
package ir.belrivel.notes.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.TemplateFormValue
import ir.belrivel.notes.data.formError
import ir.belrivel.notes.data.formFromTemplate
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.templates.BlockUndoHost
import ir.belrivel.notes.ui.components.templates.BlockUndoSnackbar
import ir.belrivel.notes.ui.components.templates.LocalBlockUndoHost
import ir.belrivel.notes.ui.components.templates.TemplateForm
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/** TemplateEditorSheet — bottom sheet for creating or editing a template.
 *
 *  Discard confirmation: closing through the drag-handle/scrim, BACK or the
 *  header close button while the form is dirty asks whether to keep editing
 *  instead of dismissing. */
@Composable
fun TemplateEditorSheet(
    title: String,
    template: ApiClient.Template?,
    presets: List<BlockPreset>,
    submitLabel: String,
    submitting: Boolean,
    error: String?,
    onSubmit: (TemplateFormValue, () -> Unit) -> Unit,
    onDismiss: () -> Unit,
    /** Picks which hint is shown above the form. */
    creating: Boolean = false,
    onDelete: ((() -> Unit) -> Unit)? = null,
) {
    // The confirmValueChange lambda is handed to the sheet state and may outlive this composition
    // pass. It reads submitting through this holder so it sees the latest value rather than the
    // one it captured.
    val currentSubmitting by rememberUpdatedState(submitting)
    // Set only by the callbacks handed to onSubmit and onDelete. Once true, the hide guard below
    // lets the sheet close without asking.
    var savedClose by remember { mutableStateOf(false) }
    var dirty by remember { mutableStateOf(false) }
    var askDiscard by remember { mutableStateOf(false) }
    // Set when the user confirms discarding, so the hide that follows passes the guard instead of
    // reopening the dialog.
    var discarding by remember { mutableStateOf(false) }
    // Drag/scrim close has no button handler; gate it here so a dirty sheet asks
    // instead of dismissing.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { target ->
            when {
                // Expanding or other non-hide changes always pass, and a hide is refused outright
                // while a submit is in flight.
                target != SheetValue.Hidden -> true
                currentSubmitting -> false
                // For example, with dirty true and savedClose and discarding both false, the hide
                // is refused and the dialog opens instead.
                !dirty || savedClose || discarding -> true
                else -> { askDiscard = true; false }
            }
        },
    )
    // Dragging is off while the form is dirty or submitting, so dirty edits cannot be swiped away.
    // AppSheet supplies close, which is given onDismiss to run.
    AppSheet(onDismiss, sheetState, dragEnabled = !dirty && !submitting) { close ->
        // Closing waits until the caller reports success through the callback handed
        // to onSubmit/onDelete and submitting has finished.
        LaunchedEffect(savedClose, submitting) { if (savedClose && !submitting) close(onDismiss) }
        // This is disabled while the dialog is showing so that BACK reaches the dialog's own
        // dismiss. When the form is clean, BACK is not intercepted here.
        BackHandler(enabled = dirty && !submitting && !askDiscard) { askDiscard = true }
        if (askDiscard) {
            // Keep editing only hides the dialog. Discard sets discarding before calling close, so
            // the sheet-state guard accepts the hide.
            UnsavedTemplateDialog(
                onKeepEditing = { askDiscard = false },
                onDiscard = {
                    askDiscard = false
                    discarding = true
                    close(onDismiss)
                },
            )
        }

        // This is recomputed on every recomposition, but the content keeps only the first value it
        // receives.
        val formValue = formFromTemplate(template, presets)
        TemplateEditorSheetContent(
            title = title,
            initial = formValue,
            presets = presets,
            submitLabel = submitLabel,
            submitting = submitting,
            error = error,
            onSubmit = { v -> onSubmit(v) { savedClose = true } },
            onDismiss = {
                if (!submitting) {
                    // The header close is ignored while submitting and asks first when the form is
                    // dirty.
                    if (dirty) askDiscard = true else close(onDismiss)
                }
            },
            creating = creating,
            bottomPadding = 0.dp,
            onDelete = onDelete?.let { delete -> { delete { savedClose = true } } },
            onDirtyChange = { dirty = it },
        )
    }
}

/** Form body of the template editor sheet. */
@Composable
fun TemplateEditorSheetContent(
    title: String,
    initial: TemplateFormValue,
    presets: List<BlockPreset>,
    submitLabel: String,
    submitting: Boolean,
    error: String?,
    onSubmit: (TemplateFormValue) -> Unit,
    onDismiss: () -> Unit,
    creating: Boolean,
    bottomPadding: Dp,
    onDelete: (() -> Unit)? = null,
    onDirtyChange: (Boolean) -> Unit = {},
) {
    // State is seeded from [initial] ONCE and never reset, so a later value of
    // [initial] does not clobber in-progress edits.
    var formValue by remember { mutableStateOf(initial) }
    // Snapshot of the starting value. Dirtiness is an equality check against it, so editing a
    // field back to its original value clears dirty.
    val initialValue = remember { initial }
    val dirty = formValue != initialValue
    // Fires on every change of dirty, including the first composition, where it reports false.
    LaunchedEffect(dirty) { onDirtyChange(dirty) }
    // A null result means the form is valid. The footer button uses it both as its label and as
    // its enabled flag.
    val validationError = formError(formValue, showName = true)
    // Remembered so undo history survives recomposition. The same instance feeds the form through
    // the composition local and the snackbar below.
    val host = remember { BlockUndoHost() }

    Column(modifier = Modifier
        .fillMaxWidth()
        .padding(bottom = bottomPadding)) {
        // The header close goes to onDismiss, which the outer sheet turns into the
        // dirty/submitting checks.
        SheetHeader(title = title, onClose = onDismiss)
        // The error/submit footer stays pinned below a scrollable form body, so the
        // primary action remains reachable even when blocks grow past the viewport.
        Box(modifier = Modifier.weight(1f, fill = false)) {
            // This column scrolls inside the weighted Box. The Box uses fill = false, so a short
            // form does not stretch the sheet.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Chooses between two hints by creating: one for a newly saved personal template,
                // one for editing a public template.
                Text(
                    text = if (creating) "این قالب در فهرست قالب‌های تو ذخیره می‌شود و بعدا برای یادداشت‌های دیگر هم در دسترس است."
                    else "این قالب عمومی است. با ویرایش آن، یادداشت‌های بعدی هم با همین قالب ساخته می‌شوند.",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(DirD.accentWeak, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = DirD.ink2,
                    style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp),
                )

                // Blocks nested anywhere inside TemplateForm can reach the shared undo host
                // without it being passed down as a parameter.
                CompositionLocalProvider(LocalBlockUndoHost provides host) {
                    TemplateForm(
                        value = formValue,
                        onChange = { formValue = it },
                        presets = presets,
                        showName = true,
                    )
                }

                // Delete action is shown only when the caller supplies onDelete.
                if (onDelete != null) {
                    // The row stays visible but cannot be clicked while a submit or delete is
                    // running.
                    Row(
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(enabled = !submitting, onClick = onDelete)
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppIcon(AppIcons.trash, 14.dp, DirD.fail)
                        Text(
                            "حذف قالب",
                            color = DirD.fail,
                            softWrap = false,
                            maxLines = 1,
                            style = AppType.sm.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
            }
            // Overlaid on the bottom of the scroll area inside the Box, not inside the pinned
            // footer.
            BlockUndoSnackbar(host, Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 8.dp))
        }

        // Footer
        Column(modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Draws a 1dp divider along the footer's top edge, converted to pixels for the
                // draw scope.
                drawLine(DirD.line2, start = Offset(0f, 0f), end = Offset(size.width, 0f), strokeWidth = 1.dp.toPx())
            }
            .padding(top = 12.dp)) {
            // Null or whitespace-only server errors show nothing.
            if (!error.isNullOrBlank()) {
                Text(error, modifier = Modifier.padding(bottom = 8.dp), color = DirD.fail,
                    style = AppType.sm.copy(fontWeight = FontWeight.Normal))
            }
            // When the form is invalid, the button shows the validation message and is disabled.
            // The click handler checks validity and submitting again before submitting.
            AppButton(validationError ?: submitLabel, Modifier.fillMaxWidth(),
                BtnKind.Primary, null, true, validationError == null, loading = submitting, onClick = {
                    if (validationError == null && !submitting) onSubmit(formValue)
                })
        }
    }
}

/**
 * Tapping outside the dialog or pressing BACK maps to keep editing. Turning off the platform
 * default width lets ConfirmDialog size itself.
 */
@Composable
fun UnsavedTemplateDialog(onKeepEditing: () -> Unit, onDiscard: () -> Unit) {
    Dialog(
        onDismissRequest = onKeepEditing,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // Confirm is styled as destructive because it throws away the unsaved template edits.
        ConfirmDialog(
            title = "تغییرات ذخیره نشده‌اند",
            message = "اگر الان ببندید، تغییرات این قالب از بین می‌رود.",
            confirmLabel = "بستن بدون ذخیره",
            cancelLabel = "ادامه ویرایش",
            destructive = true,
            onConfirm = onDiscard,
            onDismiss = onKeepEditing,
        )
    }
}
