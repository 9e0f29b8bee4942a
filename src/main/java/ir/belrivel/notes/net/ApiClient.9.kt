package ir.belrivel.notes.net

import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.TemplateBlock

class ApiClient {

    data class TagUsage(
        val name: String,
        val notes: Int,
        val tasks: Int,
    )

    /** A note template. */
    data class Template(
        val id: String,
        val name: String,
        val prompt: String,
        val isBuiltin: Boolean,
        val originBuiltinId: String? = null,
        val extractActions: Boolean = true,
        val offersJozve: Boolean = false,
        val detailLevel: String = "standard",
        val outputLanguage: String = "fa",
        /** Structured output blocks; may be null. */
        val blocks: List<TemplateBlock>? = null,
        val style: String? = null,
    )

    /** Maps template detail level and output language to a known value, falling back to the defaults. */
    companion object TemplateSettings {
        /**
         * Exact, case-sensitive match: null, empty, "Full" or any other unknown value yields
         * "standard", the same default Template declares for detailLevel.
         */
        fun detailLevelOrDefault(v: String?) =
            if (v == "compact" || v == "full") v else "standard"
        /**
         * Only "en" and "auto" pass through unchanged; null or anything else becomes "fa",
         * matching Template's outputLanguage default, so parsed and constructed templates agree.
         */
        fun outputLanguageOrDefault(v: String?) = when (v) {
            "en", "auto" -> v
            else -> "fa"
        }
    }

    data class UnfinishedCheckout(val id: String, val productId: String)

    data class VerifyResult(val me: Me, val granted: Boolean)

    /** Templates plus default / preferred ids and block presets. */
    data class TemplatesResult(
        val templates: List<Template>,
        val defaultTemplateId: String?,
        val preferredTemplateId: String? = null,
        val blockPresets: List<BlockPreset> = emptyList(),
    )

    /** Result of a transcribe job. */
    data class Transcription(
        val status: String,
        val text: String?,
        val error: String?,
    )

}
