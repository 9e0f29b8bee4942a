package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.TemplateSaveBody
import ir.belrivel.notes.net.ApiClient

/**
 * Adds the new template - or, for an edit of a saved one, updates it in place.
 */
internal class SaveComposedTemplateCall(
    private val edited: Boolean,
    private val pickedId: String?,
    private val viewModel: CaptureViewModel,
    private val body: TemplateSaveBody,
) {
    /**
     * An edit with no picked id creates a new template instead, since no update can target a
     * missing id.
     */
    suspend operator fun invoke(): ApiClient.Template = if (edited && pickedId != null) {
        viewModel.api.updateTemplate(pickedId, body)
    } else {
        viewModel.api.createTemplate(body)
    }
}
