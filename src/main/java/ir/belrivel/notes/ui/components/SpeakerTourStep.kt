/*
 * Holds the title, body and confirm text for one step of a speaker tour.
 */
package ir.belrivel.notes.ui.components

data class SpeakerTourStep(
    val title: String,
    val body: String,
    val confirm: String,
)
