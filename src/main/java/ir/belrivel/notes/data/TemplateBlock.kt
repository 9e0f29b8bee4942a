package ir.belrivel.notes.data

/**
 * Value equality and copy cover all seven fields; preset, kind and custom are optional.
 */
data class TemplateBlock(
    val id: String,
    val title: String,
    val instruction: String,
    val shape: String,
    val preset: String? = null,
    /** The preset the block was made from; unlike [preset] it stays when the instruction is edited. */
    val kind: String? = preset,
    /** Set when the block is a custom one, or its title was renamed away from its kind's stock title. */
    val custom: Boolean = false,
)
