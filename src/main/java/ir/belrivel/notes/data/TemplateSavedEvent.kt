package ir.belrivel.notes.data

/** Anonymous payload (no ids, names, or text). */
data class TemplateSavedEvent(
    val kind: String,
    val blocks: Int,
    val presets: Int,
    val customBlocks: Int,
    val hasStyle: Boolean,
)
