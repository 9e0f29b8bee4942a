package ir.belrivel.notes.data

/**
 * Move one note between collections with explicit outcomes. [add] puts the note into the target;
 * [remove] drops it from the source. [add] runs first — if it fails the result is
 * [MoveResult.Failed]; if only [remove] fails the note has been *copied*
 * ([MoveResult.AddedNotRemoved]).
 */
fun moveNote(add: () -> Unit, remove: () -> Unit): MoveResult {
    try {
        // add runs before remove, so a failure can at worst leave a copy and never loses the note.
        add()
    } catch (e: Exception) {
        return MoveResult.Failed(e)
    }
    return try {
        remove()
        MoveResult.Moved
    } catch (e: Exception) {
        MoveResult.AddedNotRemoved(e)
    }
}

/** Persian user-facing text for the move result; null when nothing was moved. */
fun moveMessage(result: MoveResult, targetTitle: String): String? {
    val to = if (targetTitle.isNotBlank()) "به «$targetTitle»" else "به مجموعه\u200cی مقصد"
    return when (result) {
        MoveResult.Moved -> if (targetTitle.isNotBlank()) "به «$targetTitle» منتقل شد" else "منتقل شد"
        is MoveResult.AddedNotRemoved ->
            "$to اضافه شد، ولی از این مجموعه برداشته نشد. دوباره امتحان کن."
        is MoveResult.Failed -> null
    }
}
