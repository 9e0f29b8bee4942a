package ir.belrivel.notes.ui.components.templates

import androidx.compose.runtime.MutableState
import ir.belrivel.notes.data.TemplateBlock

/** Adds [block] at the end, opens it with its title focused and closes the add chooser. */
internal fun appendBlock(
    blocks: List<TemplateBlock>,
    onChange: (List<TemplateBlock>) -> Unit,
    openId: MutableState<String?>,
    focusId: MutableState<String?>,
    adding: MutableState<Boolean>,
    block: TemplateBlock,
    custom: Boolean,
) {
    onChange(blocks + block.copy(custom = custom))
    openId.value = block.id
    focusId.value = block.id
    adding.value = false
}
