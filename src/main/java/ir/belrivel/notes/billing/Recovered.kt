/*
 * A verified purchase that PurchaseRecovery publishes and logs to analytics.
 */
package ir.belrivel.notes.billing

import ir.belrivel.notes.net.ApiClient

data class Recovered(val sku: String, val planId: String?, val me: ApiClient.Me)
