/*
 * Checks purchases the store still lists as owned against a server and returns what was recovered.
 * run opens a new client, queries owned purchases and hands each one to verify. Granted and
 * AlreadyKnown purchases are consumed, and rejections are reported when firstRejection allows it.
 * Any exception is reported and a partial result is returned, and the client is disconnected in
 * finally on every exit.
 */
package ir.belrivel.notes.billing

class PurchaseReconciler(
    private val newClient: () -> BillingClient,
    private val verify: suspend (PurchaseResult) -> VerifyOutcome,
    private val report: (Throwable, String) -> Unit,
    private val firstRejection: (token: String) -> Boolean = { true },
) {
    suspend fun run(): ReconcileResult {
        val recovered = mutableListOf<Recovered>()
        // owned turns true only once the query succeeds; authoritative turns true on Granted,
        // AlreadyKnown or Rejected.
        var owned = false
        var authoritative = false
        var billing: BillingClient? = null
        try {
            billing = newClient()
            // Returns an empty result with both flags false, and finally still disconnects the
            // client.
            if (!billing.connect()) return ReconcileResult()
            val purchases = billing.queryOwnedPurchases()
            owned = true
            for (purchase in purchases) {
                when (val outcome = verify(purchase)) {
                    is VerifyOutcome.Granted -> {
                        authoritative = true
                        // planId stays null when the SKU matches neither plans nor packs.
                        val sku = StoreCatalog.plans.plus(StoreCatalog.packs)
                            .firstOrNull { it.sku == purchase.sku }
                        recovered += Recovered(
                            sku = purchase.sku,
                            planId = sku?.planId,
                            me = outcome.me,
                        )
                        // Consumes only after the recovery is recorded, so a failed consume cannot
                        // lose it.
                        consumeQuietly(billing, purchase.purchaseToken)
                    }

                    VerifyOutcome.AlreadyKnown -> {
                        authoritative = true
                        consumeQuietly(billing, purchase.purchaseToken)
                    }

                    is VerifyOutcome.Rejected -> {
                        authoritative = true
                        if (firstRejection(purchase.purchaseToken)) {
                            report(
                                IllegalStateException(
                                    "owned purchase refused by server: ${purchase.sku} " +
                                        "token=${purchase.purchaseToken} (${outcome.status})",
                                ),
                                "iap_reconcile_rejected",
                            )
                        }
                    }

                    VerifyOutcome.Unauthorized -> {
                        // Stops at this purchase and skips the rest, keeping the earlier
                        // recoveries.
                        return ReconcileResult(recovered, owned, authoritative)
                    }

                    // The purchase is left unconsumed and changes no flag.
                    VerifyOutcome.Retry -> Unit
                }
            }
            return ReconcileResult(recovered, owned, authoritative)
        } catch (e: Exception) {
            report(e, "iap_reconcile")
            return ReconcileResult(recovered, owned, authoritative)
        } finally {
            billing?.disconnect()
        }
    }

    private suspend fun consumeQuietly(billing: BillingClient, token: String) {
        // Consume errors get their own tag and never abort the loop.
        try { billing.consume(token) } catch (e: Exception) { report(e, "iap_reconcile_consume") }
    }
}
