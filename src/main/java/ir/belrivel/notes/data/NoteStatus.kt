/*
 * Defines the five processing states a note can be in, and converts each one to and from the
 * lowercase string used in stored JSON.
 */
package ir.belrivel.notes.data

/** Processing state of a note; [wire] is its serialized form. */
enum class NoteStatus {
    Transcribing, Extracting, Ready, Empty, Failed;

    val inProgress: Boolean get() = this == Transcribing || this == Extracting

    companion object {
        /**
         * Any string that matches no case, including "ready" and unknown values, becomes Ready.
         */
        fun from(s: String): NoteStatus = when (s) {
            "transcribing" -> Transcribing
            "extracting" -> Extracting
            "empty" -> Empty
            "failed" -> Failed
            else -> Ready
        }
    }

    val wire: String
        get() = when (this) {
            Transcribing -> "transcribing"
            Extracting -> "extracting"
            Ready -> "ready"
            Empty -> "empty"
            Failed -> "failed"
        }
}
