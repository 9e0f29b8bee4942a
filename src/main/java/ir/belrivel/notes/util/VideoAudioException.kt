package ir.belrivel.notes.util

/** Thrown when audio can't be extracted. [kind] tells what went wrong;
 *  [cause] keeps the root error. */
class VideoAudioException(val kind: Kind, cause: Throwable? = null) :
    Exception(kind.name, cause) {
    /**
     * The constant's name becomes the exception message.
     */
    enum class Kind { UnsupportedFormat, NoAudioTrack, ExtractionFailed, Cancelled }
}
