/*
 * One speaker's text, with start and end times as fractional seconds.
 */
package ir.belrivel.notes.data

data class SpeakerSegment(
    val speaker: String,
    val startSec: Double,
    val endSec: Double,
    val text: String,
)
