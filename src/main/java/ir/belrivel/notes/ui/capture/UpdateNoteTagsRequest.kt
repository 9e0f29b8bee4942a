/*
 * Sends only the tag list to updateNote; other fields keep their defaults.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

internal suspend fun CaptureViewModel.updateNoteTagsRequest(id: String, tags: List<String>): Note =
    api.updateNote(id, tags = tags)
