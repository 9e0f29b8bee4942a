/*
 * Identifies an owned purchase that outcomeOf sends for server verification.
 */
package ir.belrivel.notes.billing

data class PurchaseResult(val sku: String, val kind: String, val purchaseToken: String, val orderId: String?)
