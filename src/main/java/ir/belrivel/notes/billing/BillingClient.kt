/*
 * Models store billing as suspend calls for connecting, querying prices and owned purchases,
 * buying from an Activity, and consuming, plus a plain disconnect.
 */
package ir.belrivel.notes.billing

import android.app.Activity

interface BillingClient {
    suspend fun connect(): Boolean
    suspend fun querySkuDetails(skus: List<String>): Map<String, Long>
    suspend fun queryOwnedPurchases(): List<PurchaseResult>
    suspend fun purchase(activity: Activity, product: StoreProduct): PurchaseResult
    suspend fun consume(purchaseToken: String)
    fun disconnect()
}
