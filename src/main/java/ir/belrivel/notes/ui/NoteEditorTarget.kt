package ir.belrivel.notes.ui

/** Which editor a note opens in: its own document or its transcript. */
internal enum class NoteEditorTarget { Document, Transcript }
