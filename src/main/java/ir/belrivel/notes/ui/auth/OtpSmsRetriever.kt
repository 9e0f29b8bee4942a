package ir.belrivel.notes.ui.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * دریافت خودکار کد ورود با GMS SMS Retriever.
 *
 * receiver را خودمان ثبت می‌کنیم، اولین عدد ۶-رقمی پیام را در می‌آوریم و
 * به [onCode] می‌دهیم.
 *
 * خروجی یک [AutoCloseable] است که receiver را لغو می‌کند؛ صاحب آن باید
 * بعد از گرفتن کد یا ترک صفحه صدایش بزند.
 */
object OtpSmsRetriever {
    /**
     * receiver ثبت می‌کند (فقط برای فرستنده‌ای با [SmsRetriever.SEND_PERMISSION])
     * و `startSmsRetriever` را فراخوانی می‌کند؛ وقتی پیام رسید [onCode] را
     * (فقط با عدد ۶-رقمی) صدا می‌زند.
     * برگشتِ [AutoCloseable] باید بعد از گرفتن کد / ترک صفحه صدا زده شود.
     */
    fun start(context: Context, onCode: (String) -> Unit): AutoCloseable {
        // Register and unregister must use the same context; the application context also outlives
        // the screen that called start.
        val appContext = context.applicationContext
        Log.d(
            TAG,
            "app signature hashes: ${AppSignatureHelper.appSignatures(appContext)}",
        )

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
                val extras = intent.extras ?: return
                // Any non-SUCCESS status, such as a timeout, ends here silently and onCode is not
                // called.
                val status = extras.get(SmsRetriever.EXTRA_STATUS) as? Status ?: return
                if (status.statusCode != CommonStatusCodes.SUCCESS) return

                val message =
                    extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE) ?: return
                // Takes the first six consecutive digits anywhere in the text, so "1234567" yields
                // "123456".
                val code = CODE.find(message)?.groupValues?.get(1) ?: return
                onCode(code)
            }
        }

        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            filter,
            SmsRetriever.SEND_PERMISSION,
            null,
            // فقط فرستنده‌ای با SEND_PERMISSION (Play Services) می‌تواند این receiver را صدا بزند
            ContextCompat.RECEIVER_EXPORTED,
        )

        // Started after registration so an early broadcast is not missed; a failure is only logged
        // and onCode never runs.
        SmsRetriever.getClient(appContext)
            .startSmsRetriever()
            .addOnFailureListener { Log.w(TAG, "startSmsRetriever failed", it) }

        return AutoCloseable {
            // runCatching keeps a repeated close from throwing for a receiver that is already
            // unregistered.
            runCatching { appContext.unregisterReceiver(receiver) }
        }
    }

    private val CODE = Regex("""(\d{6})""")
    private const val TAG = "OtpSmsRetriever"
}
