/*
 * Two-value choice; a `when` over it needs only Store and TemplateStep.
 */
package ir.belrivel.notes.ui.capture

enum class ReviewNext { Store, TemplateStep }
