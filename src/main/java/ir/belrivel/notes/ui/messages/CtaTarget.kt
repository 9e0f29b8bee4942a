package ir.belrivel.notes.ui.messages

/** Where a message's call to action leads: a page outside the app, or a path inside it. */
sealed interface CtaTarget {
    data class External(val url: String) : CtaTarget
    data class Internal(val path: String) : CtaTarget
}
