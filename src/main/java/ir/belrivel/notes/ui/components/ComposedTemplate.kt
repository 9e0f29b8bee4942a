/*
 * Bundles an edited flag, an optional picked id and a template save body.
 */
package ir.belrivel.notes.ui.components

import ir.belrivel.notes.data.TemplateSaveBody

data class ComposedTemplate(
    val edited: Boolean,
    val pickedId: String?,
    val body: TemplateSaveBody,
)
