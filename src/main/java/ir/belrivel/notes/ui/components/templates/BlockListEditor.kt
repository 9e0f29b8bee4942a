/*
 * Edits a template's ordered list of blocks as collapsible cards and offers an add chooser below
 * them. Nearly every edit goes through one wrapper that clears any pending undo before handing the
 * new list to the caller. The wrapper is built on a snapshot of the list taken at composition
 * time. Three pieces of local state are shared with the cards and the add helpers: which card is
 * open, which title should take focus, and whether the chooser is showing. appendBlock sets all
 * three when a block is added.
 */
package ir.belrivel.notes.ui.components.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.MAX_BLOCKS
import ir.belrivel.notes.data.MAX_BLOCK_INSTRUCTION
import ir.belrivel.notes.data.MAX_BLOCK_TITLE
import ir.belrivel.notes.data.SHAPE_LIST
import ir.belrivel.notes.data.SHAPE_PARAGRAPH
import ir.belrivel.notes.data.TemplateBlock
import ir.belrivel.notes.data.acceptsEdit
import ir.belrivel.notes.data.blockFromPreset
import ir.belrivel.notes.data.editInstruction
import ir.belrivel.notes.data.moveBlock
import ir.belrivel.notes.data.unusedPresets
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.editorFieldFrame
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa

/**
 * Editor of a template's blocks: one card per block (title, and when open its instruction, shape,
 * order and remove), then the add chooser. Removals report to [LocalBlockUndoHost]; any other edit
 * dismisses a pending undo, so an undo never restores over a list that changed since.
 */
@Composable
fun BlockListEditor(
    blocks: List<TemplateBlock>,
    onChange: (List<TemplateBlock>) -> Unit,
    presets: List<BlockPreset>,
) {
    val undoHost = LocalBlockUndoHost.current
    undoHost.DismissOnDispose()
    // Read at call time, so an undo run later reaches the caller's latest value.
    val latestOnChange by rememberUpdatedState(onChange)
    // Remembered against the host, so the same lambda survives recomposition. The dismiss runs
    // before the list is reported, which clears the pending entry before the list it refers to
    // changes.
    val edit: (List<TemplateBlock>) -> Unit = remember(undoHost) { { list -> undoHost.dismiss(); latestOnChange(list) } }
    // Holds a single id, so at most one card is expanded; null means all are collapsed. It is
    // keyed by block id rather than index, so an open card stays open when it moves.
    val openId = remember { mutableStateOf<String?>(null) }
    // Set by appendBlock, and cleared by the card that takes the focus.
    val focusId = remember { mutableStateOf<String?>(null) }
    // When true, the chooser row takes the place of the add chip until something sets it back to
    // false, as appendBlock does.
    val adding = remember { mutableStateOf(false) }
    // Stock blocks, one per preset: renameBlock reads each kind's stock title from them.
    val stock = remember(presets) { presets.map(::blockFromPreset) }
    // Rebuilt on every composition from the current list. associate keeps the last entry, so if
    // two non-custom blocks share a kind, the later block's title wins.
    val titles = requiredTitles(blocks)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each card's callbacks capture this composition's blocks and its index i. Every edit
        // therefore starts from the list as it was last drawn.
        blocks.forEachIndexed { i, b ->
            BlockCard(
                block = b,
                index = i,
                open = openId.value == b.id,
                focusId = focusId,
                onToggle = { openId.value = if (openId.value == b.id) null else b.id },
                onTitle = { t -> if (acceptsEdit(t, b.title, MAX_BLOCK_TITLE)) renameBlock(b, i, blocks, titles, edit, stock, t) },
                onInstruction = { t ->
                    if (acceptsEdit(t, b.instruction, MAX_BLOCK_INSTRUCTION)) {
                        // Only the block with a matching id changes; editInstruction also receives
                        // the presets. If acceptsEdit rejects the text, nothing is reported, and
                        // the controlled field goes back to showing the stored instruction.
                        edit(blocks.map { if (it.id == b.id) editInstruction(it, t, presets) else it })
                    }
                },
                onShape = { s -> edit(blocks.map { if (it.id == b.id) it.copy(shape = s) else it }) },
                onMove = { to -> edit(moveBlock(blocks, i, to)) },
                onRemove = { removeBlock(i, blocks, edit, undoHost, openId, focusId, adding) },
                last = i == blocks.lastIndex,
            )
        }
        // At the cap neither the add chip nor the chooser is offered.
        if (blocks.size < MAX_BLOCKS) {
            // The chooser is only offered the presets that unusedPresets returns for the current
            // list.
            if (adding.value) PresetChipRow(unusedPresets(blocks, presets), blocks, edit, openId, focusId, adding)
            else AddChip("+ افزودن بخش", dashed = false, onClick = { adding.value = true })
        }
    }
}

/**
 * Draws one block: a header row that is always visible, plus an instruction field, shape chips,
 * move buttons and a remove button shown only while the card is open.
 */
@Composable
private fun BlockCard(
    block: TemplateBlock,
    index: Int,
    open: Boolean,
    focusId: MutableState<String?>,
    onToggle: () -> Unit,
    onTitle: (String) -> Unit,
    onInstruction: (String) -> Unit,
    onShape: (String) -> Unit,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
    last: Boolean,
) {
    // Remembered by position within the card, and attached to the title field below.
    val titleFocus = remember { FocusRequester() }
    // A freshly appended block takes the focus once; the request is then cleared.
    LaunchedEffect(focusId.value) {
        // The effect restarts in every card whenever focusId changes. Only the card whose id
        // matches acts; in all the others it does nothing.
        if (focusId.value == block.id) {
            // Effects run after composition has been applied, so the requester is already attached
            // to this card's title field.
            titleFocus.requestFocus()
            // Clearing the id lets the same block be asked for focus again later. showRemove also
            // reads it: undo only reopens a block while this is null.
            focusId.value = null
        }
    }
    // The card is clipped before it is filled, and the border turns to aline while the card is
    // open.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(Shapes.card)
            .background(DirD.surface, Shapes.card)
            .border(1.dp, if (open) DirD.aline else DirD.line, Shapes.card)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(22.dp).background(DirD.accentWeak, CircleShape), contentAlignment = Alignment.Center) {
                // Positions are shown starting from one, so the block at index 0 displays fa(1).
                Text(fa(index + 1), color = DirD.accent, style = AppType.chip.copy(fontSize = 11.sp))
            }
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn first, so the field is composed on top of it in the
                // same box. It only appears while the title is empty.
                if (block.title.isEmpty()) Text("عنوان بخش", color = DirD.ink3, style = FieldText)
                // postHogMask hides the title from PostHog session replays, and the instruction
                // field gets the same treatment.
                BasicTextField(
                    value = block.title,
                    onValueChange = onTitle,
                    modifier = Modifier.fillMaxWidth().focusRequester(titleFocus).postHogMask(),
                    textStyle = FieldText.copy(color = DirD.ink),
                    singleLine = true,
                    cursorBrush = SolidColor(DirD.accent),
                )
            }
            // The same chevron icon serves both states, turned 180 degrees while the card is open.
            BlockIcon(AppIcons.chevronD, onToggle, Modifier.rotate(if (open) 180f else 0f))
        }
        if (open) {
            // There is no singleLine flag, so the instruction wraps and the box grows past its 96
            // dp minimum.
            Box(Modifier.fillMaxWidth().heightIn(min = 96.dp).editorFieldFrame(false).padding(horizontal = 12.dp, vertical = 10.dp)) {
                if (block.instruction.isEmpty()) Text("این بخش چه چیزی را بنویسد؟", color = DirD.ink3, style = FieldText)
                BasicTextField(
                    value = block.instruction,
                    onValueChange = onInstruction,
                    modifier = Modifier.fillMaxWidth().postHogMask(),
                    textStyle = FieldText.copy(color = DirD.ink),
                    cursorBrush = SolidColor(DirD.accent),
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Any shape other than SHAPE_PARAGRAPH, including an unknown one, shows as a list.
                ShapeChip("فهرست", block.shape != SHAPE_PARAGRAPH) { onShape(SHAPE_LIST) }
                ShapeChip("پاراگراف", block.shape == SHAPE_PARAGRAPH) { onShape(SHAPE_PARAGRAPH) }
                Box(Modifier.weight(1f))
                // The up arrow is hidden on the first card and the down arrow on the last, so
                // moveBlock only ever gets an in-range target. For example, with three blocks,
                // index 2 offers only a move to 1.
                if (index > 0) BlockIcon(AppIcons.chevronD, { onMove(index - 1) }, Modifier.rotate(180f))
                if (!last) BlockIcon(AppIcons.chevronD, { onMove(index + 1) })
                // Removal goes through removeBlock, which also receives the undo host and all
                // three pieces of shared state.
                BlockIcon(AppIcons.trash, onRemove, tint = DirD.fail)
            }
        }
    }
}

/**
 * A selectable shape option drawn like a type chip. Here the clip comes before the click handler,
 * so the ripple stays inside the pill.
 */
@Composable
private fun ShapeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(Shapes.pill)
            .background(if (selected) DirD.accentWeak else DirD.surface, Shapes.pill)
            .border(1.dp, if (selected) DirD.aline else DirD.line, Shapes.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (selected) DirD.accent else DirD.ink2,
        softWrap = false,
        maxLines = 1,
        style = AppType.chip,
    )
}

/**
 * The caller's modifier is applied first, so a rotation turns the whole 30 dp touch target along
 * with the 16 dp icon centred in it.
 */
@Composable
private fun BlockIcon(icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier, tint: Color = DirD.ink2) {
    Box(
        modifier.size(30.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { AppIcon(icon, 16.dp, tint) }
}
