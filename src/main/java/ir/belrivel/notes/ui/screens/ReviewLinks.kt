/*
 * Two review-link variants: Import carries one callback and Record carries two.
 */
package ir.belrivel.notes.ui.screens

sealed interface ReviewLinks {
    data class Import(val onChooseAnother: () -> Unit) : ReviewLinks
    data class Record(val onReRecord: () -> Unit, val onDelete: () -> Unit) : ReviewLinks
}
