package ir.belrivel.notes.support

/** The messaging accounts users can reach. */
enum class SupportKind(val slug: String, val handle: String) {
    /**
     * Handles carry no leading @: supportHandle adds one, and urlFor needs it absent.
     */
    Support("support", "notes_support"),
    Channel("channel", "notesapp"),
}
