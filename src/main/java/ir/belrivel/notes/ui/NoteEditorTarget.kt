package ir.belrivel.notes.ui

/** Which editor a note opens in: its own document or its transcript. */
private enum class NoteEditorTarget { Document, Transcript }
