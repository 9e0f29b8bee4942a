/*
 * Edits a note's text in one of two modes chosen by isMarkdown: a block editor driven by
 * NoteBlockEditorState, or a plain BasicTextField bound to local text state. Both modes produce a
 * single editorText value, which is compared with initial to decide whether the note is dirty.
 * Save, cancel and the system back gesture all go through that dirty flag: a clean note just
 * closes, while a dirty one is either passed to onSave or raises a discard confirmation. In block
 * mode, back first closes an open style menu before it considers leaving.
 */
package ir.belrivel.notes.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import ir.belrivel.notes.ui.editor.BlockStyleMenu
import ir.belrivel.notes.ui.editor.NoteBlockEditor
import ir.belrivel.notes.ui.editor.NoteBlockEditorState
import ir.belrivel.notes.ui.editor.NoteEditorToolbar
import ir.belrivel.notes.ui.editor.normalizeNoteMarkdown
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD

/**
 * Note editor. The note only counts as dirty when its text differs from
 * [initial] (compared after markdown normalization in block mode), so
 * opening an editor and closing it without editing does NOT trigger the
 * discard confirm.
 */
@Composable
fun NoteEditorScreen(
    initial: String,
    isMarkdown: Boolean,
    isSaving: Boolean,
    onSave: (String) -> Unit,
    onClose: () -> Unit
) {
    // Plain-mode draft, seeded from initial only once because remember ignores later changes to
    // initial.
    var text by remember { mutableStateOf(initial) }
    // Built once from initial and kept even in plain mode, where only its styleMenuOpen flag is
    // still read by the back handler.
    val blockState = remember {
        NoteBlockEditorState(initial)
    }
    var showDiscardConfirm by remember { mutableStateOf(false) }

    // Recomputed on every recomposition, so in block mode the current markdown is serialized again
    // each time the screen recomposes.
    val editorText = if (isMarkdown) blockState.markdown() else text
    // Block mode normalizes both sides, so differences that normalization removes do not count as
    // edits. Plain mode compares exact strings, so adding one trailing space makes the note dirty.
    val dirty = if (isMarkdown) {
        normalizeNoteMarkdown(editorText) != normalizeNoteMarkdown(initial)
    } else {
        editorText != initial
    }
    // Label sent with the discard analytics event so the two modes can be told apart.
    val discardTarget = if (isMarkdown) "body" else "text"

    // Uses the dirty value from the current composition, so it always reflects the latest text.
    fun requestClose() { if (dirty) showDiscardConfirm = true else onClose() }

    // Disabled while the confirm dialog is showing, so this handler does not react to back presses
    // at that time.
    BackHandler(enabled = !showDiscardConfirm) {
        // The first back press only closes the style menu. A second press then goes through the
        // normal dirty check.
        if (blockState.styleMenuOpen) {
            blockState.styleMenuOpen = false
        } else {
            requestClose()
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().background(DirD.surface)
                .windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars))
        ) {
            StatusBar()
            EditorHeader(
                title = "ویرایش یادداشت",
                onCancel = { requestClose() },
                onSave = {
                    if (!isSaving) {
                        if (dirty) onSave(editorText) else onClose()
                    }
                },
                saveEnabled = !isSaving
            )
            if (isMarkdown) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    NoteBlockEditor(
                        state = blockState,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = Dimens.pad)
                            .padding(bottom = 20.dp)
                    )
                    if (blockState.styleMenuOpen) {
                        // This full-size clickable box is drawn after the editor, so it sits above
                        // it as a scrim. A tap outside the menu closes the menu instead of
                        // reaching the editor, and indication = null suppresses the ripple.
                        val styleScrimInteractions = remember { MutableInteractionSource() }
                        Box(
                            Modifier
                                .fillMaxSize()
                                .clickable(
                                    interactionSource = styleScrimInteractions,
                                    indication = null
                                ) {
                                    blockState.styleMenuOpen = false
                                }
                        )
                        // Drawn after the scrim so it stays on top and receives its own taps.
                        BlockStyleMenu(
                            state = blockState,
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .padding(start = 12.dp, bottom = 8.dp)
                        )
                    }
                }
                NoteEditorToolbar(blockState)
            } else {
                // Tracks focus so editorFieldFrame can draw its focused styling.
                var focused by remember { mutableStateOf(false) }
                Box(Modifier.weight(1f).fillMaxWidth().padding(start = Dimens.pad, top = 4.dp, end = Dimens.pad, bottom = 20.dp)) {
                    Box(Modifier.fillMaxSize().editorFieldFrame(focused).padding(12.dp)) {
                        BasicTextField(
                            value = text,
                            onValueChange = { text = it },
                            modifier = Modifier.fillMaxSize().onFocusChanged { focused = it.isFocused }.postHogMask(),
                            textStyle = AppType.body.copy(color = DirD.body, fontSize = 14.sp, lineHeight = 29.4.sp),
                            cursorBrush = SolidColor(DirD.accent)
                        )
                    }
                }
            }
        }
        // Confirming logs the discard, hides the dialog, then closes. Dismissing only hides the
        // dialog and keeps the edits.
        if (showDiscardConfirm) {
            ConfirmDialog(
                title = "تغییرات ذخیره نشده",
                message = "اگر برگردید، ویرایش شما از بین می‌رود.",
                confirmLabel = "رد کردن تغییرات",
                cancelLabel = "بازگشت به ویرایش",
                onConfirm = {
                    PostHogAnalytics.noteEditDiscarded(discardTarget)
                    showDiscardConfirm = false
                    onClose()
                },
                onDismiss = { showDiscardConfirm = false }
            )
        }
    }
}
