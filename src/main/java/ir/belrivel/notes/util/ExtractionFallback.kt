package ir.belrivel.notes.util

/** What to do after audio extraction from a video failed: refuse, upload the whole video, or ask first. */
sealed interface ExtractionFallback {
    data class Refuse(val message: String) : ExtractionFallback

    data object UploadWholeVideo : ExtractionFallback

    data class AskBeforeUpload(val message: String) : ExtractionFallback
}
