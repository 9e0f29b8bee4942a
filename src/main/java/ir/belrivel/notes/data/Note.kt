/*
 * Holds one note as an immutable value: its raw and cleaned text, Markdown body, summary, speaker
 * segments, processing flags and sharing state. Several derived members read only these fields,
 * covering voice and multi-speaker checks, jozve eligibility and Persian display labels. Many
 * fields have defaults, so callers can build a note from fewer inputs.
 */
package ir.belrivel.notes.data

data class Note(
    val id: String,
    val title: String,
    val type: String,
    val text: String,
    val durationSec: Int,
    val status: NoteStatus,
    val failureReason: String? = null,
    val sourceTranscriptionId: String?,
    val cleanedText: String,
    val summary: String,
    val preview: String = "",
    val actionItems: List<String>,
    val keyPoints: List<String>,
    val createdAt: Long,
    val updatedAt: Long,
    /** lecture | meeting | interview | personal_note | voice_message | other */
    val category: String = "other",
    /** Markdown body. */
    val bodyMd: String = "",
    val templateId: String? = null,
    val jozveGenerated: Boolean = false,
    val enhancing: Boolean = false,
    val jozveFailed: Boolean = false,
    val tags: List<String> = emptyList(),
    /** Share token + URL, if this note was shared. */
    val share: NoteShare? = null,
    val published: Published? = null,
    /** ≥2 means multi-speaker. */
    val speakerCount: Int = 0,
    /** Speaker-attributed segments. */
    val segments: List<SpeakerSegment> = emptyList(),
    val speakerNames: Map<String, String> = emptyMap(),
    val speakerNameSuggestions: Map<String, String> = emptyMap(),
    val partial: Partial? = null,
    val partialKnown: Boolean = false,
) {
    fun isVoice() = type == "voice"

    /**
     * Both conditions must hold, so a speakerCount of 3 with no segments still yields false.
     */
    fun isMultiSpeaker(): Boolean = speakerCount >= 2 && segments.isNotEmpty()

    /**
     * The checks short-circuit in order, and bodyMd must be non-blank, so jozveBodyLen here always
     * measures the trimmed body, never the text fallback.
     */
    val jozveEligibleBase: Boolean
        get() = status == NoteStatus.Ready
            && bodyMd.isNotBlank()
            && !jozveGenerated
            && jozveBodyLen >= JOZVE_MIN_CHARS

    /** Trimmed body length, falling back to the trimmed text when the body is empty. */
    private val jozveBodyLen: Int
        get() = bodyMd.trim().length.takeIf { it > 0 } ?: text.trim().length

    val typeLabel: String get() = if (isVoice()) "صوتی" else "متن"

    /**
     * Gives null for "other" and for any unlisted category, so no label is offered.
     */
    val categoryLabel: String?
        get() = when (category) {
            "lecture" -> "کلاس"
            "meeting" -> "جلسه"
            "interview" -> "مصاحبه"
            "personal_note" -> "یادداشت"
            "voice_message" -> "پیام صوتی"
            else -> null
        }
}
