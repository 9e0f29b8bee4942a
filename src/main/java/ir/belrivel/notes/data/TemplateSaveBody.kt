/*
 * Holds a template's fields for saving; blocks, style and prompt default to null when not given.
 */
package ir.belrivel.notes.data

data class TemplateSaveBody(
    val name: String,
    val extractActions: Boolean,
    val detailLevel: String,
    val outputLanguage: String,
    val blocks: List<TemplateBlock>? = null,
    val style: String? = null,
    val prompt: String? = null,
)
