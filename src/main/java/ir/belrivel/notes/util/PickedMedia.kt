package ir.belrivel.notes.util

/**
 * Outcome of turning a file the user chose into storable media. Sealed so callers
 * handle every case. A [Refuse]d pick carries a message to show.
 */
sealed interface PickedMedia {
    data object Extract : PickedMedia

    data object Preview : PickedMedia

    /**
     * The only case compared by value, through its message.
     */
    data class Refuse(val message: String) : PickedMedia
}
