/*
 * Holds the payment status, plus an optional product and reference id.
 */
package ir.belrivel.notes.ui.screens

data class PaymentResultArgs(val status: String, val product: String?, val refId: String?)
