package ir.belrivel.notes.data

/**
 * A task, optionally linked to the note it came from.
 */
data class Task(
    val id: String,
    /** Optional - null when the task has no parent note. */
    val noteId: String?,
    val noteTitle: String?,
    val text: String,
    val done: Boolean,
    val tags: List<String>,
    val origin: String,
    val createdAt: Long,
    val updatedAt: Long,
)
