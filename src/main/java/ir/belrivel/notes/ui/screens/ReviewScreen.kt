/*
 * Builds the Compose screens for reviewing an audio file before it becomes a note, and for
 * choosing a template in the next step. UploadReviewScreen plays the file, shows an error and a
 * balance notice when either is present, and chooses its action buttons from the shortfall and the
 * partial minutes. TemplateStepScreen hosts a template composer in step 3 of a 4-step frame and
 * sends back presses through a check for unsaved template edits. Both screens put exiting behind a
 * leave confirmation that callers can replace, and both ignore leave requests while work is in
 * progress.
 */
package ir.belrivel.notes.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.capture.Shortfall
import ir.belrivel.notes.ui.capture.balanceBody
import ir.belrivel.notes.ui.capture.balanceHeadline
import ir.belrivel.notes.ui.capture.partialActionLabel
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.ComposedTemplate
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.DiscardKind
import ir.belrivel.notes.ui.components.DiscardTakeDialog
import ir.belrivel.notes.ui.components.FlowFrame
import ir.belrivel.notes.ui.components.FlowLink
import ir.belrivel.notes.ui.components.FlowLinks
import ir.belrivel.notes.ui.components.MinutesChip
import ir.belrivel.notes.ui.components.NoteAudioPlayer
import ir.belrivel.notes.ui.components.TemplateComposerContent
import ir.belrivel.notes.ui.components.TemplateComposerFooter
import ir.belrivel.notes.ui.components.UnsavedTemplateDialog
import ir.belrivel.notes.ui.components.rememberTemplateComposerState
import ir.belrivel.notes.ui.components.templates.BlockUndoSnackbar
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.DirD
import java.io.File

/**
 * Holds only the leave-dialog flag itself; every action goes back to the caller through the
 * callbacks. The leaveConfirmation slot defaults to LeaveReviewDialog and receives two lambdas
 * that close the dialog first, then either call onLeave or do nothing more.
 */
@Composable
fun UploadReviewScreen(
    file: File,
    title: String,
    links: ReviewLinks,
    step: Int,
    steps: Int,
    append: Boolean,
    minutesLeft: Int?,
    short: Shortfall?,
    partialMinutes: Int?,
    isClass: Boolean,
    durationRead: Boolean,
    storing: Boolean,
    error: String?,
    onPrimaryConfirm: () -> Unit,
    onPartial: () -> Unit,
    onBuy: () -> Unit,
    onLeave: () -> Unit,
    modifier: Modifier = Modifier,
    leaveConfirmation: @Composable (onLeave: () -> Unit, onStay: () -> Unit) -> Unit = { leave, stay ->
        LeaveReviewDialog(leave, stay)
    },
) {
    // rememberSaveable keeps an open leave dialog open across configuration changes such as
    // rotation.
    var showLeaveDialog by rememberSaveable { mutableStateOf(false) }
    // This one lambda is used by system back, the frame's back action and the Import cancel link.
    // While storing it does nothing, so the user cannot leave in the middle of a store.
    val requestLeave = {
        if (!storing) {
            showLeaveDialog = true
        }
    }
    // When the dialog is already open, this handler is disabled, so a further back press is not
    // turned into another leave request.
    BackHandler(enabled = !showLeaveDialog, onBack = requestLeave)

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        FlowFrame(
            step = step,
            steps = steps,
            onBack = requestLeave,
            title = title,
            closeLabel = "بستن بازبینی",
            trailing = { MinutesChip(minutesLeft) },
        ) {
            NoteAudioPlayer(
                file = file,
                modifier = Modifier.fillMaxWidth(),
                compact = true,
            )
            // The wrapping column is emitted only when there is something to show, so no empty
            // spaced block appears above the buttons.
            if (error != null || short != null) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (error != null) {
                        FlowError(error)
                    }
                    if (short != null) {
                        ReviewBalanceNotice(
                            remaining = short.remaining,
                            partialMinutes = partialMinutes,
                            append = append,
                            isClass = isClass,
                        )
                    }
                }
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The buttons depend on the shortfall. For example, short == null gives one
                // confirm button; short set with partialMinutes = 5 gives a partial-action button
                // plus an outline buy button; short set with partialMinutes == null gives only the
                // buy button.
                when {
                    // Only this branch also waits for durationRead. The buy and partial buttons
                    // check only storing.
                    short == null -> AppButton(
                        text = if (append) "افزودن به یادداشت" else "ساخت یادداشت",
                        modifier = Modifier.fillMaxWidth(),
                        kind = BtnKind.Primary,
                        large = true,
                        enabled = durationRead && !storing,
                        onClick = onPrimaryConfirm,
                    )
                    partialMinutes != null -> {
                        AppButton(
                            text = partialActionLabel(partialMinutes, isClass),
                            modifier = Modifier.fillMaxWidth(),
                            kind = BtnKind.Primary,
                            large = true,
                            enabled = !storing,
                            onClick = onPartial,
                        )
                        AppButton(
                            text = "خرید پلن برای کل فایل",
                            modifier = Modifier.fillMaxWidth(),
                            kind = BtnKind.Outline,
                            large = true,
                            enabled = !storing,
                            onClick = onBuy,
                        )
                    }
                    else -> AppButton(
                        text = "خرید پلن",
                        modifier = Modifier.fillMaxWidth(),
                        kind = BtnKind.Primary,
                        large = true,
                        enabled = !storing,
                        onClick = onBuy,
                    )
                }
                // The links variant picks the secondary links. Import offers choose-another and a
                // cancel that goes through requestLeave. Record offers re-record and delete. Each
                // caller action is skipped while storing.
                val flowLinks = when (links) {
                    is ReviewLinks.Import -> listOf(
                        FlowLink("انتخاب فایل دیگر", false) {
                            if (!storing) links.onChooseAnother()
                        },
                        FlowLink("انصراف", true, requestLeave),
                    )
                    is ReviewLinks.Record -> listOf(
                        FlowLink("ضبط دوباره", false) { if (!storing) links.onReRecord() },
                        FlowLink("حذف", true) { if (!storing) links.onDelete() },
                    )
                }
                FlowLinks(flowLinks)
            }
        }
        // Drawn after FlowFrame inside the Box, so it sits over the screen. Each lambda clears the
        // flag before anything else.
        if (showLeaveDialog) {
            leaveConfirmation({ showLeaveDialog = false; onLeave() }, { showLeaveDialog = false })
        }
    }
}

/**
 * Template-choice step. System back returns to the previous step, or asks first if template edits
 * are unsaved. The frame's own back action instead opens the leave confirmation for the whole
 * flow.
 */
@Composable
fun TemplateStepScreen(
    templates: List<ApiClient.Template>,
    presets: List<BlockPreset>,
    defaultId: String?,
    selectedId: String?,
    minutesLeft: Int?,
    busy: Boolean,
    onSave: (ComposedTemplate, () -> Unit, (String) -> Unit) -> Unit,
    onConfirm: (String) -> Unit,
    onBack: () -> Unit,
    onLeave: () -> Unit,
    onSelectedChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    leaveConfirmation: @Composable (onLeave: () -> Unit, onStay: () -> Unit) -> Unit = { leave, stay ->
        LeaveReviewDialog(leave, stay)
    },
) {
    // The composer state is built from the template lists and both ids. Its draft, dirty and
    // saving flags drive the rest of this screen.
    val composer = rememberTemplateComposerState(templates, presets, defaultId, selectedId)
    // Keyed on pickedId, so it runs on first composition and again on each change. Only non-null
    // picks reach onSelectedChange, so clearing the pick is never reported.
    LaunchedEffect(composer.draft.pickedId) { composer.draft.pickedId?.let(onSelectedChange) }

    var showLeaveDialog by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so unlike showLeaveDialog this flag is not restored after the activity is
    // recreated.
    var showTemplateDiscardDialog by remember { mutableStateOf(false) }
    // True when the caller is busy or the composer is saving. While true, both going back and
    // leaving are ignored.
    val controlsLocked = busy || composer.saving
    // Unsaved template edits must be confirmed before going back.
    val handleBack = {
        if (!controlsLocked) {
            // With edits pending, the discard dialog decides; otherwise onBack runs at once.
            if (composer.dirty) {
                showTemplateDiscardDialog = true
            } else {
                onBack()
            }
        }
    }
    // Disabled while either dialog is open, so back presses do not stack a second request on top
    // of it.
    BackHandler(enabled = !showLeaveDialog && !showTemplateDiscardDialog, onBack = handleBack)

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Passed as the frame's back action, so that control leaves the flow rather than stepping
        // back to review.
        val requestLeave = {
            if (!controlsLocked) {
                showLeaveDialog = true
            }
        }
        FlowFrame(
            step = 3,
            steps = 4,
            onBack = requestLeave,
            title = "این چی بود؟",
            trailing = { MinutesChip(minutesLeft) },
            actions = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Placed above the footer so an undo offer for a removed block appears next to
                    // the confirm controls.
                    BlockUndoSnackbar(host = composer.undoHost, modifier = Modifier.fillMaxWidth())
                    TemplateComposerFooter(
                        composer = composer,
                        templates = templates,
                        confirmLabel = "تأیید و ساخت یادداشت",
                        disabled = busy,
                        onConfirm = {
                            if (!busy) {
                                // busy is checked both here and through the footer's disabled
                                // flag. The composer gets the template list, the "capture" string
                                // and both callbacks, and decides whether to save before
                                // confirming.
                                composer.confirm(templates, "capture", onSave, onConfirm)
                            }
                        },
                    )
                    // Uses handleBack, the same path as system back, so the unsaved-edit check
                    // also applies to this link.
                    FlowLinks(listOf(FlowLink("برگشت به بازبینی", false, handleBack)))
                }
            },
        ) {
            TemplateComposerContent(composer, templates, presets, defaultId)
        }
        if (showLeaveDialog) {
            leaveConfirmation({ showLeaveDialog = false; onLeave() }, { showLeaveDialog = false })
        }
        if (showTemplateDiscardDialog) {
            // Keep editing only closes the dialog. Discard closes it and then goes back without
            // calling onSave.
            UnsavedTemplateDialog(onKeepEditing = { showTemplateDiscardDialog = false }, onDiscard = {
                showTemplateDiscardDialog = false
                onBack()
            })
        }
    }
}

/**
 * Default leave confirmation for both screens. It wraps ConfirmDialog with fixed title, message
 * and button texts and passes the two callbacks straight through.
 */
@Composable
fun LeaveReviewDialog(
    onLeave: () -> Unit,
    onStay: () -> Unit,
) {
    ConfirmDialog(
        "از بازبینی خارج می\u200cشید؟",
        "این فایل هنوز ارسال نشده. خود فایل روی دستگاهتون می\u200cمونه و هر وقت خواستید می\u200cتونید دوباره انتخابش کنید.",
        "خروج",
        "ادامه بازبینی",
        true,
        onLeave,
        onStay,
    )
}

/**
 * Thin wrapper that shows DiscardTakeDialog in its Leave mode with the take's length in seconds.
 */
@Composable
fun LeaveTakeDialog(
    durationSec: Double,
    onLeave: () -> Unit,
    onStay: () -> Unit,
) { DiscardTakeDialog(DiscardKind.Leave, durationSec, onLeave, onStay) }

/**
 * Error banner that fills the row width, with a rounded fail-tinted background and centered text
 * in the fail colour.
 */
@Composable
fun FlowError(message: String) {
    Text(text = message, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(
        DirD.failWeak,
    ).padding(horizontal = 12.dp, vertical = 10.dp), color = DirD.fail, textAlign = TextAlign.Center, style = AppType.sm.copy(fontSize = 12.5.sp, lineHeight = 21.sp))
}

/**
 * Balance notice: a bold headline built from the remaining balance, then body text built from the
 * partial minutes, append mode and class flag. Both texts come from the capture helpers.
 */
@Composable
private fun ReviewBalanceNotice(
    remaining: Int,
    partialMinutes: Int?,
    append: Boolean,
    isClass: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DirD.accentWeak)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = balanceHeadline(remaining),
            color = DirD.ink,
            style = AppType.sm.copy(fontWeight = FontWeight.Bold, lineHeight = 24.sp),
        )
        Text(
            text = balanceBody(partialMinutes, append, isClass),
            color = DirD.body,
            style = AppType.sm.copy(fontSize = 12.5.sp, lineHeight = 22.sp),
        )
    }
}

@Preview
@Composable
private fun UploadReviewPartialPreview() {
    AvajeTheme {
    }
}
