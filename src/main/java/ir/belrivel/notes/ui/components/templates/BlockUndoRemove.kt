package ir.belrivel.notes.ui.components.templates

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ir.belrivel.notes.data.TemplateBlock
import ir.belrivel.notes.data.restoreBlock

/**
 * Offers undo for a removed block. Undo puts [block] back at [index] of the list it was removed
 * from ([before], the pre-removal list) and reopens it, unless a field has focus or the add
 * chooser is open.
 */
internal fun BlockUndoHost.showRemove(
    block: TemplateBlock,
    index: Int,
    before: List<TemplateBlock>,
    onChange: (List<TemplateBlock>) -> Unit,
    focusId: State<String?>,
    openId: MutableState<String?>,
    adding: State<Boolean>,
) {
    val title = block.title.trim().ifEmpty { "بخش بی‌عنوان" }
    show("«$title» حذف شد") {
        restoreBlock(before.filterIndexed { i, _ -> i != index }, index, block)?.let(onChange)
        if (focusId.value == null && !adding.value) openId.value = block.id
    }
}
