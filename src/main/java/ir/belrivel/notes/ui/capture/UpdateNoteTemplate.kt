package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

/** Set a note's template to [templateId]. Returns the updated note. */
internal fun updateNoteTemplate(model: CaptureViewModel, id: String, templateId: String?): Note =
    model.api.updateNote(id, templateId = templateId)
