package ir.belrivel.notes.ui.components.templates

import ir.belrivel.notes.data.TemplateBlock

/** Rename a block. A CUSTOM block renamed back to a preset kind's stock title
 *  (while its required text still equals that title) is refused. */
internal fun renameBlock(
    block: TemplateBlock,
    index: Int,
    blocks: List<TemplateBlock>,
    titles: Map<String, String>,
    onChange: (List<TemplateBlock>) -> Unit,
    presets: List<TemplateBlock>,
    newTitle: String,
) {
    // Null when no preset shares this kind; then no collision is possible.
    val stock = presets.firstOrNull { it.kind == block.kind }?.title
    val collides = block.custom && stock != null &&
        newTitle == stock && requiredTextOf(titles, block) == stock
    // A refused rename leaves the list untouched and onChange is not called.
    if (collides) return
    // Custom is true only when the new title differs from the kind's stock title. With no preset
    // for the kind, it falls back to newTitle and custom becomes false. Renaming to stock "X"
    // clears it.
    onChange(blocks.mapIndexed { i, b ->
        if (i != index) b else b.copy(
            title = newTitle,
            custom = newTitle != (presets.firstOrNull { p -> p.kind == b.kind }?.title ?: newTitle),
        )
    })
}
