package ir.belrivel.notes.data

/** How the composer was left; [wire] is the serialized value. */
enum class ComposerOutcome(val wire: String) {
    /**
     * Changing a wire string changes the serialized value. Renaming a constant does not.
     */
    Picked("picked"),
    Edited("edited"),
    Created("created"),
}
