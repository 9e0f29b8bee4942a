/*
 * Wraps one StoreProduct as a data class, giving value equality and copy.
 */
package ir.belrivel.notes.ui.screens

import ir.belrivel.notes.billing.StoreProduct

internal data class ConfirmState(
    val product: StoreProduct,
)
