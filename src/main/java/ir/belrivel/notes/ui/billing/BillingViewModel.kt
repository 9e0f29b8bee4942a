package ir.belrivel.notes.ui.billing

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.BuildConfig
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.billing.BillingClient
import ir.belrivel.notes.billing.PurchaseCanceledException
import ir.belrivel.notes.billing.PurchaseRecovery
import ir.belrivel.notes.billing.StoreCatalog
import ir.belrivel.notes.billing.StoreProduct
import ir.belrivel.notes.billing.newBillingClient
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.obs.Telemetry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

// مهلت «در انتظار تأیید پرداخت» (۱۵ دقیقه).
private const val PURCHASE_TIMEOUT_MS = 15L * 60L * 1000L

// مهلت اتصال (۲ دقیقه).
private const val CONNECT_TIMEOUT_MS = 120_000L

// پیام وقتی خرید با پلن فعلی کاربر سازگار نیست.
private const val PLAN_NOT_APPLICABLE_MESSAGE =
    "این خرید با پلن فعلی شما سازگار نیست. اگر پرداختی انجام شده، بررسی و رسیدگی می‌شود."

/**
 * Exposes store plans and packs, runs the billing flow.
 * Plan activation and pack credits are granted server-side.
 * [BillingUiState.Success] carries the [ApiClient.Me] returned by purchase verification.
 */
class BillingViewModel(app: Application) : AndroidViewModel(app) {
    private val api = ApiClient()

    val plans: List<StoreProduct> = StoreCatalog.plans
    val packs: List<StoreProduct> = StoreCatalog.packs

    var uiState by mutableStateOf<BillingUiState>(BillingUiState.Idle)
        private set

    /** sku → price amount */
    var storePrices by mutableStateOf<Map<String, Long>>(emptyMap())
        private set

    /**
     * Loads prices to display: from the backend catalog, or from the store on Play builds.
     */
    fun loadPrices() {
        // Prices already loaded, skip network call
        if (storePrices.isNotEmpty()) return

        if (!BuildConfig.IS_PLAY) {
            // Load prices from backend catalog (no Play Store needed)
            viewModelScope.launch {
                try {
                    val prices = withContext(Dispatchers.IO) { api.webCatalog() }
                    // An empty catalog is not stored, so the next call retries.
                    if (prices.isNotEmpty()) storePrices = prices.mapValues { it.value.toLong() }
                } catch (e: Exception) {
                    // Non-fatal: prices stay empty
                    Log.w("BillingViewModel", "loadPrices (catalog) failed (non-fatal): ${e.message}")
                }
            }
            return
        }

        // Connects to the store and fetches prices for all SKUs.
        viewModelScope.launch {
            var client: BillingClient? = null
            try {
                val loaded = newBillingClient(getApplication())
                client = loaded
                // The 15-second bound covers both connect and the SKU query. A failed connect or a
                // timeout gives null, which leaves prices empty.
                val prices = withTimeoutOrNull(15_000L) {
                    if (!loaded.connect()) return@withTimeoutOrNull null
                    val allSkus = (plans + packs).map { it.sku }
                    loaded.querySkuDetails(allSkus)
                }
                // Empty or null results are not stored, so a later loadPrices call tries again
                // instead of hitting the early return.
                if (!prices.isNullOrEmpty()) storePrices = prices
            } catch (e: Exception) {
                Log.w("BillingViewModel", "loadPrices failed (non-fatal): ${e.message}")
            } finally {
                // client is set only after creation succeeds, so disconnect runs only for a client
                // that exists, on every exit path including timeout.
                client?.disconnect()
            }
        }
    }

    /**
     * Resets the billing state to Idle.
     */
    fun resetToIdle() {
        uiState = BillingUiState.Idle
    }

    /**
     * Play builds run the store flow and verify with the backend; other builds hand off to the web
     * payment page.
     */
    fun purchase(activity: Activity, product: StoreProduct, me: ApiClient.Me?) {
        // BillingClient (IAP) is used only on Play builds; other builds use web payment.
        if (BuildConfig.IS_PLAY) {
            viewModelScope.launch {
                // Same pattern as loadPrices: disconnect in finally needs a reference that may
                // still be null if creation throws.
                var client: BillingClient? = null
                try {
                    client = newBillingClient(getApplication())
                    // Mark purchase pending so PurchaseRecovery can resume it if interrupted.
                    PurchaseRecovery.onPurchasePending()
                    // A connect timeout yields null, which the elvis turns into false, so a store
                    // that never answers within 120 seconds is reported the same way as a refused
                    // connection.
                    val connected = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
                        client!!.connect()
                    } ?: false
                    if (!connected) {
                        PostHogAnalytics.purchaseFailed("store_unavailable", "direct", product.sku)
                        uiState = BillingUiState.Error("اتصال به فروشگاه برقرار نشد. دوباره تلاش کنید.")
                        return@launch
                    }
                    // Upper-bound the purchase UI so the sheet can't stay stuck indefinitely.
                    val p = withTimeoutOrNull(PURCHASE_TIMEOUT_MS) {
                        client!!.purchase(activity, product)
                    }
                    if (p == null) {
                        PostHogAnalytics.purchaseFailed("timeout", "direct", product.sku)
                        uiState = BillingUiState.Error("ارتباط با فروشگاه برقرار نشد. دوباره تلاش کنید.")
                        PurchaseRecovery.maybeRun(getApplication(), "post_failure")
                        return@launch
                    }
                    // Verification uses the sku, token and kind from the store result, not from
                    // the requested product.
                    val result = withContext(Dispatchers.IO) { api.verifyPurchase("direct", p.sku, p.purchaseToken, p.kind) }
                    // Marked resolved as soon as verification returns, before granted is checked,
                    // so a granted=false token is not replayed by recovery.
                    PurchaseRecovery.onPurchaseResolved()
                    val me = result.me
                    // granted=false: token already recorded server-side → report it and do not emit success.
                    if (!result.granted) {
                        Telemetry.reportUnexpected(
                            IllegalStateException("verify returned granted=false: token already recorded server-side"),
                            "iap_grant_noop",
                        )
                        PostHogAnalytics.purchaseFailed("grant_noop", "direct", product.sku)
                    } else {
                        // Track purchase completion only when the grant actually succeeded
                        PostHogAnalytics.purchaseCompleted(
                            sku = p.sku,
                            plan = product.planId ?: product.kind,
                            revenueIrr = product.priceToman * 10, // toman → rial
                            channel = "direct",
                            isFirstPurchase = false,
                        )
                    }
                    // Consume topup + planpack so they can be purchased again.
                    // Plain plan SKUs are NOT consumed.
                    if (product.kind == "topup" || product.kind == "planpack") {
                        try {
                            // Runs even when granted=false, so the token is consumed once the
                            // server has recorded it.
                            client!!.consume(p.purchaseToken)
                        } catch (e: Exception) {
                            Log.w("BillingViewModel", "consume failed (non-fatal): ${e.message}")
                            Telemetry.reportUnexpected(e, "iap_consume")
                        }
                    }
                    // If no grant applied, never treat as success.
                    uiState = if (!result.granted) {
                        BillingUiState.Error("خرید ثبت شد ولی پلن تغییر نکرد. با پشتیبانی تماس بگیر.")
                    } else {
                        BillingUiState.Success(me)
                    }
                } catch (e: PurchaseCanceledException) {
                    // This catch and the ApiException one must stay ahead of the generic Exception
                    // catch, or they would never be reached. Cancellation returns to Idle, not
                    // Error.
                    PostHogAnalytics.purchaseFailed("cancelled", "direct", product.sku)
                    PurchaseRecovery.onPurchaseResolved()
                    uiState = BillingUiState.Idle
                } catch (e: ApiException) {
                    when (e.httpStatus) {
                        // Session rejected: sign out locally and reset to Idle.
                        401 -> {
                            // No onPurchaseResolved here, so the pending mark stays and the
                            // purchase can still be verified after signing in again.
                            Session.signOut()
                            uiState = BillingUiState.Idle
                        }
                        409 -> {
                            // Purchase blocked server-side for the current plan; mark resolved so it isn't replayed.
                            PurchaseRecovery.onPurchaseResolved()
                            PostHogAnalytics.planRepurchaseBlocked()
                            uiState = BillingUiState.Error(
                                PLAN_NOT_APPLICABLE_MESSAGE,
                            )
                        }
                        400 -> {
                            // Purchase rejected by verification: mark resolved, report it and show a support message.
                            PurchaseRecovery.onPurchaseResolved()
                            Telemetry.reportUnexpected(e, "iap_verify_rejected")
                            PostHogAnalytics.purchaseFailed("verify_rejected", "direct", product.sku)
                            uiState = BillingUiState.Error("خرید تایید نشد. با پشتیبانی تماس بگیرید.")
                        }
                        else -> {
                            // Other statuses keep the pending mark and start recovery, unlike 400
                            // and 409, which are final.
                            Telemetry.reportUnexpected(e, "iap_verify")
                            PostHogAnalytics.purchaseFailed("verify_${e.httpStatus}", "direct", product.sku)
                            uiState = BillingUiState.Error("خطا در تایید خرید (${e.httpStatus}). دوباره تلاش کنید.")
                            PurchaseRecovery.maybeRun(getApplication(), "post_failure")
                        }
                    }
                } catch (e: Exception) {
                    // Anything thrown before verification returns leaves the pending mark set, so
                    // recovery can pick it up.
                    Telemetry.reportUnexpected(e, "iap_purchase")
                    PostHogAnalytics.purchaseFailed("error", "direct", product.sku)
                    uiState = BillingUiState.Error("خطا در فرآیند خرید. دوباره تلاش کنید.")
                    PurchaseRecovery.maybeRun(getApplication(), "post_failure")
                } finally {
                    client?.disconnect()
                }
            }
        } else {
            startWebPurchase(activity, product)
        }
    }

    /**
     * Web-based purchase: creates a payment on the backend and opens its page in the browser.
     */
    private fun startWebPurchase(activity: Activity, product: StoreProduct) {
        // Ignores repeated taps while a payment is being created.
        if (uiState is BillingUiState.Working) return
        uiState = BillingUiState.Working
        // Analytics: track checkout initiation for web-based purchases
        PostHogAnalytics.checkoutStarted("direct", product.sku)
        viewModelScope.launch {
            try {
                val payUrl = withContext(Dispatchers.IO) { api.createWebPayment(product.sku) }
                val opened = openInBrowser(activity, payUrl)
                // Idle after opening the page because the grant happens server-side; this view
                // model never sees the web payment result.
                uiState = if (opened) BillingUiState.Idle
                else BillingUiState.Error("امکان باز کردن درگاه پرداخت نبود.")
            } catch (e: ApiException) {
                // 400, 401 and 409 are expected responses and are not reported as unexpected
                if (e.httpStatus != 401 && e.httpStatus != 409 && e.httpStatus != 400) {
                    Telemetry.reportUnexpected(e, "web_payment_create")
                }
                // 409: repurchase blocked
                // 401: session expired, not tracked
                // Other errors: purchase failure
                if (e.httpStatus == 409) {
                    PostHogAnalytics.planRepurchaseBlocked()
                } else if (e.httpStatus != 401) {
                    PostHogAnalytics.purchaseFailed("create_${e.httpStatus}", "direct", product.sku)
                }
                uiState = when (e.httpStatus) {
                    401 -> {
                        Session.signOut()
                        BillingUiState.Idle
                    }
                    409 ->
                        BillingUiState.Error(PLAN_NOT_APPLICABLE_MESSAGE)
                    400 ->
                        BillingUiState.Error("این محصول قابل خرید نیست.")
                    else -> BillingUiState.Error("خطا در ایجاد پرداخت (${e.httpStatus}). دوباره تلاش کنید.")
                }
            } catch (e: Exception) {
                Telemetry.reportUnexpected(e, "web_payment_create")
                PostHogAnalytics.purchaseFailed("error", "direct", product.sku)
                uiState = BillingUiState.Error("خطا در فرآیند خرید. دوباره تلاش کنید.")
            }
        }
    }
}
