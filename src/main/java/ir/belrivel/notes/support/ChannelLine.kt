package ir.belrivel.notes.support

/** One line per channel: title + pitch sentence + action label. */
data class ChannelLine(val title: String, val line: String, val action: String)
