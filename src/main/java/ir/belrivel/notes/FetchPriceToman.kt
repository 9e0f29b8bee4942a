package ir.belrivel.notes

import ir.belrivel.notes.net.ApiClient

// Any failure while loading the catalog yields null.
internal fun fetchPriceToman(sku: String): Int? =
    runCatching { ApiClient().webCatalog()[sku] }.getOrNull()
