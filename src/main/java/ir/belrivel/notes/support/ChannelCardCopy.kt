package ir.belrivel.notes.support

/** Title, body and action label of a channel card. */
data class ChannelCardCopy(
    val title: String,
    val body: String,
    val action: String,
)
