package ir.belrivel.notes.data

/** Template builder/editor form model. */
data class TemplateFormValue(
    val name: String,
    val blocks: List<TemplateBlock>?,
    val style: String,
    val prompt: String,
    val detailLevel: String,
    val outputLanguage: String,
    val extractActions: Boolean,
)
