package ir.belrivel.notes.billing

private const val DIRECT = "direct"

/** An owned purchase for a known plan or pack sku. Returns null for an unknown sku. */
fun ownedPurchase(sku: String, token: String, orderId: String?): PurchaseResult? {
    // Plans are searched before packs, so a sku present in both resolves to the plan.
    val product = (StoreCatalog.plans + StoreCatalog.packs).firstOrNull { it.sku == sku } ?: return null
    return PurchaseResult(sku, product.kind, token, orderId)
}
