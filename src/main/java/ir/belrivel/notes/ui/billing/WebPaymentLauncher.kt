package ir.belrivel.notes.ui.billing

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * باز کردن صفحهٔ پرداخت در مرورگر.
 *
 * true اگر intent شروع شد (مرورگری نصب بود).
 */
fun openInBrowser(activity: Activity, url: String): Boolean =
    runCatching {
        // runCatching turns any throw, including ActivityNotFoundException, into false.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.isSuccess
