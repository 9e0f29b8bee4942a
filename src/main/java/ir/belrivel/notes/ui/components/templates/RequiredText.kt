package ir.belrivel.notes.ui.components.templates

import ir.belrivel.notes.data.TemplateBlock

/**
 * The title the block's kind still holds elsewhere in the list: [titles] maps each kind to the
 * title of its non-custom block. Null for a block without a kind or a kind nobody holds.
 */
internal fun requiredTextOf(titles: Map<String, String>, block: TemplateBlock): String? =
    block.kind?.let { titles[it] }

/** The [requiredTextOf] map for [blocks]: kind → title of the block of that kind not marked custom. */
internal fun requiredTitles(blocks: List<TemplateBlock>): Map<String, String> =
    blocks.filter { !it.custom && it.kind != null }.associate { it.kind!! to it.title }
