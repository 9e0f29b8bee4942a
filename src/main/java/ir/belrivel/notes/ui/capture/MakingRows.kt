package ir.belrivel.notes.ui.capture

/** Row states of the making-note ladder. */
data class MakingRows(
    val upload: RowState,
    val transcribe: RowState,
    val extract: RowState?, // null when the note came out empty
    // The note reached a terminal status.
    val settled: Boolean,
    // The queue no longer has the item and no note handle exists.
    val lost: Boolean,
    // Upload failed before a note handle was assigned.
    val uploadFailed: Boolean,
)
