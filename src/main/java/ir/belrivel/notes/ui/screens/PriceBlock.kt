/*
 * Groups a shown price with its anchor text and its integer off value.
 */
package ir.belrivel.notes.ui.screens

internal data class PriceBlock(val price: String, val anchor: String, val off: Int)
