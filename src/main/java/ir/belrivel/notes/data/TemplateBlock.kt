package ir.belrivel.notes.data

/**
 * Value equality and copy cover all five fields, and preset is optional.
 */
data class TemplateBlock(
    val id: String,
    val title: String,
    val instruction: String,
    val shape: String,
    val preset: String? = null
)
