package ir.belrivel.notes.util

// A minutes value and its unit label, kept as separate parts.
data class MinutesPart(val value: String, val unit: String)
