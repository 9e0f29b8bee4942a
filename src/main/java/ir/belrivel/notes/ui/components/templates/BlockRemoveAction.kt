package ir.belrivel.notes.ui.components.templates

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ir.belrivel.notes.data.TemplateBlock

internal fun removeBlock(
    index: Int,
    blocks: List<TemplateBlock>,
    onChange: (List<TemplateBlock>) -> Unit,
    undoHost: BlockUndoHost,
    openId: MutableState<String?>,
    focusId: State<String?>,
    adding: State<Boolean>,
) {
    val removed = blocks[index]
    onChange(blocks.filterIndexed { i, _ -> i != index })
    // The removed row may have been the open one — its id is gone, so collapse it.
    if (openId.value == removed.id) openId.value = null
    // Gets the pre-removal list and the original index along with the removed block.
    undoHost.showRemove(removed, index, blocks, onChange, focusId, openId, adding)
}
