/*
 * Derives all store-related values from the single CHANNEL constant: the store's display name, the
 * update button label, an app deep link and a web URL. openStore then opens one of these with an
 * ACTION_VIEW intent.
 */
package ir.belrivel.notes.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri

object StoreUpdate {

    private const val APP_ID = "ir.belrivel.notes"

    // Distribution channel this build targets.
    private const val CHANNEL = "direct"

    val storeName: String? = when (CHANNEL) {
        "cafebazaar" -> "کافه‌بازار"
        "myket" -> "مایکت"
        else -> null
    }

    /**
     * With CHANNEL set to "direct", storeName is null, so the label falls back to the generic
     * download text.
     */
    val buttonLabel: String = storeName?.let { "به‌روزرسانی از $it" } ?: "دانلود نسخه جدید"

    private val deepLink: String? = when (CHANNEL) {
        "cafebazaar" -> "bazaar://details?id=$APP_ID"
        "myket" -> "myket://details?id=$APP_ID"
        else -> null
    }

    private val webUrl: String = when (CHANNEL) {
        "cafebazaar" -> "https://cafebazaar.ir/app/$APP_ID"
        "myket" -> "https://myket.ir/app/$APP_ID"
        else -> "https://api.notes-app.example/dl/android"
    }

    /**
     * Only the store channels expose a page URL; for "direct", this is null.
     */
    val storePageUrl: String? = if (storeName != null) webUrl else null

    fun openStore(context: Context) {
        // Try the store app first; fall back to the web page if it can't be opened.
        deepLink?.let {
            runCatching {
                // The return leaves openStore once the store app starts. If startActivity throws,
                // runCatching swallows the error and control falls through to the web URL, whose
                // own failure is also ignored.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))); return
            }
        }
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))) }
    }
}
