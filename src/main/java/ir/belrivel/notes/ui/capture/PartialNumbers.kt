/*
 * Minute figures from partialNumbers; covered rounds seconds up, so 61 s gives 2.
 */
package ir.belrivel.notes.ui.capture

data class PartialNumbers(val covered: Int, val total: Int, val remaining: Int)
