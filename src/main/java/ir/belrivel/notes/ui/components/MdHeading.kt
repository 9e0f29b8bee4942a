package ir.belrivel.notes.ui.components

/** A heading of a note's markdown body: its text and level (1 for "#", 2 for "##", …). */
data class MdHeading(val text: String, val level: Int)
