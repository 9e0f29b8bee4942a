package ir.belrivel.notes.util

import java.io.File

/** An extracted audio file and its duration in seconds. */
data class ExtractedAudio(val file: File, val durationSec: Double)
