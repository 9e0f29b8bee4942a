/*
 * Renders an editable note as a vertical list of per-block Compose editors, plus a formatting
 * toolbar and a block-style picker, all driven by one NoteBlockEditorState. NoteBlockEditor walks
 * state.blocks and hands each entry to BlockRow, which picks the visual treatment by block subtype
 * and, for every editable kind, delegates to BlockField. BlockField binds a BasicTextField to the
 * block's TextFieldValue, sends every edit and every leading Backspace back to the state by index,
 * and records which block has focus. Focus and cursor moves that the state requests through
 * pendingFocus are applied one at a time by a LaunchedEffect once composition has run.
 * NoteEditorToolbar and BlockStyleMenu read flags such as currentStyle, currentList, isQuote,
 * canUndo and styleMenuOpen and call the state's mutators, so none of the UI here keeps its own
 * copy of the note content.
 */
package ir.belrivel.notes.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.posthog.android.replay.PostHogMaskModifier.postHogMask

import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.MarkdownText
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/** Body text style used for the editable block surfaces. */
private val EditBody = AppType.body.copy(fontSize = 14.sp, lineHeight = 29.sp)

/**
 * Ink for heading blocks whose level is 3 or deeper (isSub in BlockRow); shallower headings use
 * DirD.ink instead.
 */
private val EditSubHeadingInk = Color(0xFF2D3646)

/** New block a list item spawns when the user presses Enter, in the same list. */
internal fun continuationOf(block: NoteBlock): NoteBlock = when (block) {
    is BulletBlock -> BulletBlock("", indent = block.indent, marker = block.marker)
    is NumberedBlock -> NumberedBlock("", number = block.number + 1, indent = block.indent)
    is ChecklistBlock -> ChecklistBlock("", checked = false, indent = block.indent, marker = block.marker)
    is QuoteBlock -> QuoteBlock("")
    else -> ParagraphBlock("", true)
}

/**
 * The editable note body: a scrolling column of block editors. Heavy blocks are
 * shown read-only ([LockedCard]).
 *
 * Pending focus and cursor placement requested by [state] are applied here once
 * the target field exists.
 */
@Composable
fun NoteBlockEditor(state: NoteBlockEditorState, modifier: Modifier = Modifier) {
    // The request object is the effect key, so each new request the state posts relaunches the
    // coroutine below.
    val focusRequest = state.pendingFocus
    LaunchedEffect(focusRequest) {
        // Re-read inside the coroutine: if the request was already cleared, for example by the
        // relaunch that clearing it triggers, nothing happens.
        val req = state.pendingFocus ?: return@LaunchedEffect
        // Blocks are matched by id, not index, so a request still lands correctly if rows were
        // inserted or removed before the effect ran.
        val target = state.blocks.firstOrNull { it.id == req.id }
        if (target != null) {
            // The selection is written before focus is requested, so the caret appears at the
            // requested offset rather than where the field last had it.
            target.value = target.value.copy(selection = req.selection)
            // requestFocus throws if the FocusRequester is not attached to a composed node;
            // runCatching swallows that, and the request is still cleared below.
            runCatching { target.focus.requestFocus() }
        }
        // Cleared on every path, so a request whose id matches no block, or whose focus call
        // failed, is dropped rather than retried.
        state.pendingFocus = null
    }

    val scroll = rememberScrollState()
    Column(
        modifier = modifier.verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // key(ui.id) ties each row's composition to the block's identity, so inserting, deleting
        // or reordering blocks does not move remembered field state onto a neighbour; index is the
        // current position and is what the state callbacks receive.
        state.blocks.forEachIndexed { index, ui ->
            key(ui.id) { BlockRow(state, index, ui) }
        }
    }
}

@Composable
private fun BlockRow(state: NoteBlockEditorState, index: Int, ui: BlockUi) {
    // Every editable subtype ends in a BlockField; LockedBlock is the only branch that renders
    // read-only content.
    when (val block = ui.block) {
        is ParagraphBlock -> {
            BlockField(
                state = state,
                index = index,
                ui = ui,
                style = EditBody,
                color = DirD.body,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        is HeadingBlock -> {
            // Levels 3 and up get the smaller treatment: a 4dp faded dot, 13.5sp text and
            // EditSubHeadingInk; a level-2 heading gets a 5dp solid dot, 14sp text and DirD.ink.
            val isSub = block.level >= 3
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(if (isSub) 4.dp else 5.dp)
                        .background(
                            if (isSub) DirD.accent.copy(alpha = 0.6f) else DirD.accent,
                            CircleShape,
                        ),
                )
                BlockField(
                    state = state,
                    index = index,
                    ui = ui,
                    style = AppType.md.copy(
                        fontSize = if (isSub) 13.5.sp else 14.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    color = if (isSub) EditSubHeadingInk else DirD.ink,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        is BulletBlock -> MarkerRow(state, index, ui) {
            Box(
                Modifier
                    .padding(start = 4.dp, top = 10.dp)
                    .size(5.dp)
                    .background(DirD.accent, CircleShape),
            )
        }

        is NumberedBlock -> MarkerRow(state, index, ui) {
            // The shown number comes from state.numberFor(index), not from the block's own number
            // field.
            Text(
                text = "${state.numberFor(index)}.",
                color = DirD.accent,
                softWrap = false,
                maxLines = 1,
                style = EditBody.copy(fontWeight = FontWeight.Bold),
            )
        }

        is ChecklistBlock -> {
            val checked = block.checked
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Clipping before the background or border keeps both inside the checkbox shape; a
                // tap toggles the block at this index through the state.
                Box(
                    modifier = Modifier
                        .padding(top = 5.5.dp)
                        .size(18.dp)
                        .clip(Shapes.taskCheck)
                        .then(
                            if (checked) {
                                Modifier.background(DirD.accent, Shapes.taskCheck)
                            } else {
                                // An unchecked box is outline only; the check icon below is drawn
                                // only when checked.
                                Modifier.border(1.5.dp, DirD.ink.copy(alpha = 0.25f), Shapes.taskCheck)
                            },
                        )
                        .clickable { state.toggleChecked(index) },
                    contentAlignment = Alignment.Center,
                ) {
                    if (checked) {
                        AppIcon(AppIcons.check, size = 13.dp, tint = DirD.accentInk)
                    }
                }
                // Checked items are struck through and dimmed to DirD.ink3; unchecked items use
                // the normal body colour.
                BlockField(
                    state = state,
                    index = index,
                    ui = ui,
                    style = EditBody.copy(
                        textDecoration = if (checked) TextDecoration.LineThrough else null,
                    ),
                    color = if (checked) DirD.ink3 else DirD.body,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        is QuoteBlock -> {
            // Clip comes before background so the tint takes the 10dp rounded corners; the minimum
            // height keeps an empty quote visible as a band.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 34.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(DirD.accentWeak),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Accent bar on the leading edge of the quote band.
                Box(
                    Modifier
                        .width(3.dp)
                        .fillMaxHeight()
                        .background(DirD.accent),
                )
                // Padding is applied after weight, so the text is inset from the tinted edges
                // while the field still takes all remaining width.
                BlockField(
                    state = state,
                    index = index,
                    ui = ui,
                    style = EditBody,
                    color = DirD.body,
                    modifier = Modifier
                        .weight(1f)
                        .padding(top = 8.dp, end = 12.dp, bottom = 8.dp),
                )
            }
        }

        is LockedBlock -> LockedCard(block)
    }
}

/** A list row: [marker] glyph, gap, then the editable text field. */
@Composable
private fun MarkerRow(
    state: NoteBlockEditorState,
    index: Int,
    ui: BlockUi,
    marker: @Composable () -> Unit,
) {
    // Top alignment keeps the marker beside the first line when the item wraps onto several lines.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        marker()
        BlockField(
            state = state,
            index = index,
            ui = ui,
            style = EditBody,
            color = DirD.body,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * One raw-text editable surface. The visual transformation shows bold ranges
 * rendered but styled; the underlying [BlockUi.value] stays raw. Backspace at the
 * start of the visible text is offered to [state] first.
 */
@Composable
private fun BlockField(
    state: NoteBlockEditorState,
    index: Int,
    ui: BlockUi,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // BasicTextField has no separate colour parameter, so the colour is merged into the style.
    val textStyle = style.copy(color = color)
    // The field is fully controlled: it shows ui.value and forwards every change to
    // state.onValueChange, so an edit the state does not store never appears on screen.
    BasicTextField(
        value = ui.value,
        onValueChange = { state.onValueChange(index, it) },
        modifier = modifier
            .focusRequester(ui.focus)
            .onFocusChanged { if (it.isFocused) state.focusedId = ui.id }
            .onPreviewKeyEvent { event ->
                val visibleStart = firstVisibleOffset(ui.value.text)
                // Only a collapsed caret counts as being at the start; with a selection, Backspace
                // falls through and deletes the selection normally.
                val atVisibleHome = ui.value.selection.collapsed && ui.value.selection.start <= visibleStart
                // Returning true consumes the key. Because of short-circuiting, the state is asked
                // only on a Backspace KeyDown at the visible start. If the state handles it, the
                // key is consumed. If not, it is consumed only when visibleStart > 0. For example,
                // with visibleStart 2 and the caret at 2, Backspace is swallowed rather than
                // deleting hidden leading text. With visibleStart 0, the field's default Backspace
                // runs.
                event.type == KeyEventType.KeyDown &&
                    event.key == Key.Backspace &&
                    atVisibleHome &&
                    if (state.onBackspaceAtStart(index)) {
                        true
                    } else {
                        visibleStart > 0
                    }
            }
            // Mask the typed text from session recordings.
            .postHogMask(),
        textStyle = textStyle,
        cursorBrush = SolidColor(DirD.accent),
        visualTransformation = BoldMarkupTransformation,
    )
}

/** Non-editable card for a heavy block — shown, never typed into. */
@Composable
private fun LockedCard(block: LockedBlock) {
    // The when is exhaustive over LockedKind, so a new kind will not compile until it gets a label
    // here.
    val kindLabel = when (block.kind) {
        LockedKind.Table -> "جدول (غیرقابل ویرایش)"
        LockedKind.Math -> "فرمول (غیرقابل ویرایش)"
        LockedKind.Code -> "کد (غیرقابل ویرایش)"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(Shapes.sm)
            .background(DirD.surface2, Shapes.sm)
            .border(1.dp, DirD.line, Shapes.sm)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(AppIcons.lock, size = 12.dp, tint = DirD.ink3)
            Text(text = kindLabel, color = DirD.ink3, softWrap = false, maxLines = 1, style = AppType.chip)
        }
        // Code is shown as plain, masked text; other kinds are rendered as markdown.
        if (block.kind == LockedKind.Code) {
            // Code source is shown verbatim as plain text, with the same recording mask as the
            // editable fields.
            Text(
                text = block.source,
                modifier = Modifier.postHogMask(),
                color = DirD.ink2,
                style = AppType.body,
            )
        } else {
            // Table and math sources go through the markdown renderer instead of being shown raw.
            MarkdownText(text = block.source)
        }
    }
}

/**
 * Editing toolbar: block-style pill, a bold toggle, list/quote toggles and undo.
 * All actions go through [NoteBlockEditorState].
 */
@Composable
fun NoteEditorToolbar(state: NoteBlockEditorState, modifier: Modifier = Modifier) {
    // Scroll state for the button strip only; the outer row itself does not scroll.
    val scroll = rememberScrollState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(DirD.surface)
            .drawBehind {
                // A 1dp stroke centred at y = 0.5dp spans 0 to 1dp, so the top hairline lies fully
                // inside the toolbar's bounds.
                drawLine(
                    color = DirD.line,
                    start = Offset(0f, 0.5.dp.toPx()),
                    end = Offset(size.width, 0.5.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the strip the remaining width, and horizontalScroll lets the pills
        // scroll sideways when they overflow it.
        Row(
            modifier = Modifier
                .weight(1f)
                .horizontalScroll(scroll),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only flips styleMenuOpen; BlockStyleMenu is composed wherever that flag is read, not
            // inside this toolbar.
            ToolPill(
                active = state.styleMenuOpen,
                onClick = { state.styleMenuOpen = !state.styleMenuOpen },
                label = state.currentStyle.label,
            )
            ToolDivider()
            // The bold pill is always drawn inactive, since it is passed active = false whatever
            // the text under the caret is.
            ToolPill(
                active = false,
                onClick = { state.toggleBold() },
                content = {
                    Text(
                        text = "B",
                        color = DirD.ink2,
                        style = AppType.md.copy(
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Serif,
                        ),
                    )
                },
            )
            // The same currentList comparison drives both the pill background and the icon tint,
            // so the two cannot disagree.
            ToolPill(
                active = state.currentList == ListStyle.Bullet,
                onClick = { state.toggleList(ListStyle.Bullet) },
                content = { ToolIcon(AppIcons.list, active = state.currentList == ListStyle.Bullet) },
            )
            ToolPill(
                active = state.currentList == ListStyle.Numbered,
                onClick = { state.toggleList(ListStyle.Numbered) },
                content = { ToolIcon(AppIcons.listNumber, active = state.currentList == ListStyle.Numbered) },
            )
            ToolPill(
                active = state.currentList == ListStyle.Checklist,
                onClick = { state.toggleList(ListStyle.Checklist) },
                content = { ToolIcon(AppIcons.checkSquare, active = state.currentList == ListStyle.Checklist) },
            )
            // The quote pill reflects and toggles state.isQuote independently of the list pills.
            ToolPill(
                active = state.isQuote,
                onClick = { state.toggleQuote() },
                content = { ToolIcon(AppIcons.quote, active = state.isQuote) },
            )
            ToolDivider()
            // When canUndo is false, ToolPill dims the pill and disables its click, and the icon
            // is also told it is disabled.
            ToolPill(
                active = false,
                onClick = { state.undo() },
                enabled = state.canUndo,
                content = { ToolIcon(AppIcons.undo, active = false, enabled = state.canUndo) },
            )
        }
    }
}

/**
 * Block-style picker for the style pill in [NoteEditorToolbar]. Picking an item
 * applies it via [NoteBlockEditorState.applyStyle] and closes the menu.
 */
@Composable
fun BlockStyleMenu(state: NoteBlockEditorState, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .width(192.dp)
            .clip(Shapes.card)
            .background(DirD.surface, Shapes.card)
            .border(1.dp, DirD.line, Shapes.card)
            .padding(6.dp),
    ) {
        // Lists every BlockStyle in declaration order; the style when below must cover each value.
        BlockStyle.values().forEach { style ->
            val selected = state.currentStyle == style
            // The current style is tinted with the accent colour; otherwise Text is drawn greyer
            // than the heading styles.
            Text(
                text = style.label,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Shapes.sm)
                    .clickable {
                        // The style is applied before the menu closes; both happen in the same
                        // click.
                        state.applyStyle(style)
                        state.styleMenuOpen = false
                    }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                color = if (selected) DirD.accent else if (style == BlockStyle.Text) DirD.ink2 else DirD.ink,
                softWrap = false,
                maxLines = 1,
                style = when (style) {
                    // Each entry previews its own weight and size, so the list reads as a sample
                    // of each style.
                    BlockStyle.Section -> AppType.md.copy(fontWeight = FontWeight.SemiBold, fontSize = 13.5.sp)
                    BlockStyle.Sub -> AppType.md.copy(fontWeight = FontWeight.SemiBold, fontSize = 12.5.sp)
                    BlockStyle.Text -> AppType.body.copy(fontSize = 12.5.sp)
                },
            )
        }
    }
}

@Composable
private fun ToolDivider() {
    // A 1dp by 20dp vertical rule with 2dp of space on each side.
    Box(
        Modifier
            .padding(horizontal = 2.dp)
            .size(width = 1.dp, height = 20.dp)
            .background(DirD.line),
    )
}

@Composable
private fun ToolIcon(icon: ImageVector, active: Boolean, enabled: Boolean = true) {
    // Accent tint requires both active and enabled, so a disabled control never shows the accent.
    AppIcon(
        icon = icon,
        size = 16.dp,
        tint = if (active && enabled) DirD.accent else DirD.headerIcon,
    )
}

@Composable
private fun ToolPill(
    active: Boolean,
    onClick: () -> Unit,
    label: String? = null,
    enabled: Boolean = true,
    content: @Composable () -> Unit = {},
) {
    // Shared by the label and its chevron so both follow the active state.
    val fg = if (active) DirD.accent else DirD.headerIcon
    // The remembered interaction source is paired with indication = null below, so a press shows
    // no ripple; active colours are the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    // Disabled pills are drawn at 40% alpha. Label pills get a minimum width of 86dp; icon-only
    // pills are at least 34dp square.
    Row(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .heightIn(min = 34.dp)
            .widthIn(min = if (label != null) 86.dp else 34.dp)
            .clip(Shapes.sm)
            .background(if (active) DirD.accentWeak else DirD.surface, Shapes.sm)
            .border(1.dp, if (active) DirD.aline else DirD.line, Shapes.sm)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When a label is given it takes precedence, and any content passed alongside it is
        // ignored.
        if (label != null) {
            Text(
                text = label,
                color = fg,
                softWrap = false,
                maxLines = 1,
                style = AppType.chip,
            )
            // A half-alpha chevron marks the label pill as one that opens a menu.
            AppIcon(AppIcons.chevronD, size = 12.dp, tint = fg.copy(alpha = 0.5f))
        } else {
            content()
        }
    }
}
