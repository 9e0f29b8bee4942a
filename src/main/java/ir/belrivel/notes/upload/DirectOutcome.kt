package ir.belrivel.notes.upload

/**
 * Only Uploaded carries an upload id.
 */
sealed interface DirectOutcome {
    /** Already done — nothing was uploaded. */
    data class AlreadyDone(val transcriptionId: String) : DirectOutcome

    /** All parts uploaded. */
    data class Uploaded(
        val uploadId: String,
        val resumedParts: Int,
    ) : DirectOutcome
}
