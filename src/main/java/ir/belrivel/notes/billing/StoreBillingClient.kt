package ir.belrivel.notes.billing

import android.content.Context

// The direct flavor has no store billing; payments go through the web gateway
fun newBillingClient(context: Context): BillingClient = throw UnsupportedOperationException(
   "direct flavor uses the web payment gateway, not store IAP",
)
