package ir.belrivel.notes.billing

/**
 * A purchasable item. Prices are **toman**.
 */
data class StoreProduct(
    val sku: String,
    val kind: String,
    val planId: String?,
    val title: String,
    val minutesLabel: String,
    val priceToman: Long,
    val hot: Boolean = false,
    val badge: String? = null,
    val use: String? = null,
    /** Minutes granted by this plan/pack. */
    val minutes: Int = 0,
)
