/*
 * Bundles a title, template, caption and note title with an ordered list of sections.
 */
package ir.belrivel.notes.ui.onboarding

internal data class Payoff(
    val title: String,
    val template: String,
    val caption: String,
    val noteTitle: String,
    val sections: List<Section>,
)
