@file:JvmName("NotesRepositoryKt")

package ir.belrivel.notes.data

internal const val JOZVE_MIN_CHARS = 1500

/** Max chars for the note preview snippet. */
const val LIST_PREVIEW_MAX = 240

/** Prefer AI preview; fall back to the start of text. */
fun noteSnippet(note: Note): String {
    // Uses the first non-blank of preview, cleanedText and text.
    val raw = note.preview.ifBlank { note.cleanedText.ifBlank { note.text } }
    // Newlines become spaces, and 300 characters shrink to 240.
    val s = raw.replace("\n", " ").trim().take(LIST_PREVIEW_MAX)
    return s.ifBlank { "(بدون متن)" }
}
