/*
 * Declares a two-value enum, CELEBRATE or PENDING, with no behavior.
 */
package ir.belrivel.notes.ui.gifts

enum class GiftKind { CELEBRATE, PENDING }
