/*
 * Shows a collapsed "+ task" link that, once tapped, turns into an inline single-line editor with
 * confirm and cancel buttons inside the same box. Editing mode, the typed text and the focus flag
 * live in remembered state. Three effects run only while the editor is shown: one focuses the
 * field, one scrolls when the keyboard appears, and one scrolls after each submit once the row has
 * moved. A non-blank submit passes the trimmed text to onAdd and leaves the editor open for the
 * next entry. IconCircle draws the round buttons.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.posthog.android.replay.PostHogMaskModifier.postHogMask

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

/** Collapsed "+ task" link; tap reveals an inline editor row. Inline = no modal. */
@Composable
fun TaskCreateRow(onAdd: (String) -> Unit, modifier: Modifier = Modifier) {
    // Only tapping the link sets this; only a blank submit or the close button clears it, so
    // adding several tasks keeps the editor open.
    var editing by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }

    // Scrolls the editor into view when the keyboard shows and after a submit.
    val bringIntoView = remember { BringIntoViewRequester() }
    // Counts successful submits; each change re-runs the scroll effect below.
    var submitTick by remember { mutableStateOf(0) }
    // Row's Y in root, observed via snapshotFlow to wait for the layout after a submit.
    val rowTop = remember { mutableStateOf(0f) }
    // Pixel height of the keyboard inset, 0 while it is hidden; reading it here recomposes on
    // every change, which restarts the effect keyed on it.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)

    // Blank input closes the editor; otherwise the trimmed text is added and the field cleared.
    fun submit() {
        val v = text.trim()
        // For "   " the trimmed value is empty, so onAdd is never called and the editor closes
        // with an empty field.
        if (v.isEmpty()) { text = ""; editing = false; return }
        // For "  buy milk " onAdd receives "buy milk", the field is cleared and submitTick goes
        // from 0 to 1, restarting the post-submit scroll.
        onAdd(v); text = ""; submitTick++
    }

    // The requester and position tracking sit on the outer box, so they apply in both modes. In
    // the editing frame the first padding stays outside the border and the second sits inside it.
    Box(modifier = modifier
        .fillMaxWidth()
        .bringIntoViewRequester(bringIntoView)
        .onGloballyPositioned { rowTop.value = it.positionInRoot().y }
        .then(if (editing) Modifier
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .clip(Shapes.sm).background(DirD.surface, Shapes.sm)
            .border(1.dp, DirD.aline, Shapes.sm)
            .padding(horizontal = 12.dp, vertical = 10.dp) else Modifier)
    ) {
        if (editing) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) gives the field whatever width the two 32dp buttons leave.
                Box(Modifier.weight(1f).editorFieldFrame(focused)
                    .padding(horizontal = 12.dp, vertical = 8.dp)) {
                    BasicTextField(value = text, onValueChange = { text = it },
                        textStyle = AppType.body.copy(color = DirD.ink, fontSize = 14.sp),
                        cursorBrush = SolidColor(DirD.accent),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit() }),
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focus)
                            .onFocusChanged { focused = it.isFocused }
                            .postHogMask())
                    // The hint is drawn over the field in the same box only while the text is
                    // empty.
                    if (text.isEmpty()) Text("کار جدید…", color = DirD.ink3,
                        style = AppType.body.copy(fontSize = 14.sp))
                }
                // Goes through the same submit as the keyboard's Done action, so confirming blank
                // input also closes the editor.
                IconCircle(AppIcons.check, DirD.accentInk, DirD.accent, bordered = false) {
                    submit()
                }
                // Cancelling discards the typed text without calling onAdd.
                IconCircle(AppIcons.close, DirD.ink3) { text = ""; editing = false }
            }
            // autofocus + bring the input into view above the IME/viewport.
            LaunchedEffect(Unit) { focus.requestFocus() }
            // Scrolls only while the field is focused and the keyboard takes space; leaving the
            // editing branch cancels it.
            LaunchedEffect(focused, imeBottom) {
                if (focused && imeBottom > 0) bringIntoView.bringIntoView()
            }
            // Scroll after each submit once the row has been laid out again.
            LaunchedEffect(submitTick) {
                // Skips the first composition so opening the editor does not scroll; submitTick
                // survives closing, so reopening after earlier submits runs this effect too.
                if (submitTick == 0) return@LaunchedEffect
                // Wait for the next change of rowTop before scrolling.
                snapshotFlow { rowTop.value }.drop(1).first()
                // snapshotFlow emits only changed values and drop(1) skips the current one, so if
                // the row never moves this stays suspended until the key changes or the editor
                // closes.
                bringIntoView.bringIntoView()
            }
        } else {
            // Kept to one line; clickable comes before padding, so the whole padded area takes the
            // tap.
            Text("+ کار جدید",
                style = AppType.body.copy(fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp),
                color = DirD.accent,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth().clickable { editing = true }
                    .padding(horizontal = 14.dp, vertical = 12.dp))
        }
    }
}

/**
 * Draws a 32dp round button with an 18dp icon; clipping before clickable bounds the touch feedback
 * to the circle, and the border is drawn only when bordered is true.
 */
@Composable
private fun IconCircle(icon: ImageVector, tint: Color,
                       bg: Color = DirD.surface, bordered: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.size(32.dp).clip(CircleShape)
            .clickable(onClick = onClick)
            .background(bg, CircleShape)
            .then(if (bordered) Modifier.border(1.dp, DirD.line, CircleShape) else Modifier),
        contentAlignment = Alignment.Center
    ) { AppIcon(icon, 18.dp, tint) }
}
