package ir.belrivel.notes.data

/**
 * A selectable block preset identified by [key] and shown as [title].
 */
data class BlockPreset(
    val key: String,
    val title: String,
    val shape: String,
    val instruction: String,
)
