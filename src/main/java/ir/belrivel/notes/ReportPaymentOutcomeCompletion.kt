package ir.belrivel.notes

import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.ui.screens.paymentPlanLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reportPaymentOutcomeCompletion(sku: String) {
    // Catalog lookup runs on IO; a missing price is reported as 0.
    val priceToman = withContext(Dispatchers.IO) { fetchPriceToman(sku) }
    // Price is in toman; the event value is reported in rial.
    PostHogAnalytics.purchaseCompleted(
        sku,
        paymentPlanLabel(sku),
        (priceToman ?: 0).toLong() * 10,
        "direct",
        false,
    )
}
