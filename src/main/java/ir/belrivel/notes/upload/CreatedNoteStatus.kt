@file:JvmName("CreatedNotesKt")

package ir.belrivel.notes.upload

import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.net.ApiClient

/** The note a minted/appended handoff created, or null when no note id
 *  could be resolved. */
fun createdEntry(
    appendToNoteId: String?,
    created: ApiClient.Created,
    fetched: List<Note>?,
    cached: List<Note>,
): CreatedNote? {
    // Without a fetched list, the mint fallback searches the cached notes; an append id always
    // wins.
    val id = resolveCreatedNoteId(appendToNoteId, created, fetched ?: cached) ?: return null
    // Only an append with no fetched list takes a staleness snapshot.
    return if (appendToNoteId != null && fetched == null) {
        // Not cached: MIN_VALUE, so only a note whose updatedAt is MIN_VALUE gets forced to
        // Transcribing.
        CreatedNote(id, cached.firstOrNull { it.id == id }?.updatedAt ?: Long.MIN_VALUE)
    } else {
        CreatedNote(id)
    }
}

/**
 * The status a handoff-created note renders, or null without a note.
 * With a staleness snapshot, a note that isn't in progress and whose
 * updatedAt hasn't moved past the snapshot still shows Transcribing.
 */
fun effectiveStatus(note: Note?, entry: CreatedNote?): NoteStatus? = when {
    note == null -> null
    entry?.staleUpdatedAt != null -> {
        val snapshot = entry.staleUpdatedAt
        // E.g. snapshot 1000, a note not in progress at 1000 shows Transcribing; at 1001 it shows
        // its own status.
        if (!note.status.inProgress && note.updatedAt <= snapshot) NoteStatus.Transcribing
        else note.status
    }
    else -> note.status
}

/**
 * The id of the note the handoff created:
 *  - append → the appended note
 *  - mint → the server's note_id, else the note whose
 *    source_transcription_id is this transcription.
 */
fun resolveCreatedNoteId(
    appendToNoteId: String?,
    created: ApiClient.Created,
    notes: List<Note>,
): String? = appendToNoteId ?: created.noteId
    ?: notes.firstOrNull { it.sourceTranscriptionId == created.id }?.id
