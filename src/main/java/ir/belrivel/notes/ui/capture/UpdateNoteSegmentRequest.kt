/*
 * Sends the text untrimmed with its segment index; exceptions reach the caller.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

internal suspend fun CaptureViewModel.updateNoteSegmentRequest(id: String, index: Int, text: String): Note =
    api.updateNoteSegment(id, index, text)
