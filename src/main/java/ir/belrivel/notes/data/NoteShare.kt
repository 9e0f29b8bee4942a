/*
 * Pairs a note's share token with its URL.
 */
package ir.belrivel.notes.data

data class NoteShare(val token: String, val url: String)
