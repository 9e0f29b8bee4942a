/*
 * Runs at most one background purchase-recovery sweep at a time. Each sweep waits graceMs, then
 * runs a PurchaseReconciler, but only on the first sweep since process start or onSignOut, or
 * while a purchase is flagged pending. outcomeOf maps server verification to outcomes, and
 * rejected tokens are remembered in shared preferences. Recovered purchases are logged to
 * analytics, and the first one is held on recovered until clear or onSignOut.
 */
package ir.belrivel.notes.billing

import android.content.Context
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.obs.Telemetry
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

object PurchaseRecovery {

    internal var graceMs = 5_000L
    private const val PREFS = "purchase_recovery"
    private const val KEY_REPORTED_REJECTIONS = "reported_rejections"

    /**
     * SupervisorJob keeps the scope usable for later sweeps if one launched sweep fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var purchasePending = false

    private val sweptThisProcess = AtomicBoolean(false)

    private val running = AtomicBoolean(false)

    // cheap: an AtomicBoolean check.
    fun maybeRun(context: Context, reason: String) {
        // A call made while a sweep is running is dropped, not queued.
        if (!running.compareAndSet(false, true)) return
        // True only for the first call since process start or the last onSignOut.
        val first = sweptThisProcess.compareAndSet(false, true)
        // The application context keeps the coroutine from holding an Activity.
        val app = context.applicationContext
        scope.launch {
            try {
                sweep(reason, first) { reconciler(app).run() }
            } finally {
                // Reset in finally so a failed or cancelled sweep does not block every later call.
                running.set(false)
            }
        }
    }

    // Waits the grace period, then reconciles only on the first sweep or while a purchase is pending.
    internal suspend fun sweep(
        reason: String,
        firstSweep: Boolean,
        run: suspend () -> ReconcileResult,
    ): Boolean {
        delay(graceMs)
        // For example, a second sweep with no pending purchase returns false without querying.
        if (!firstSweep && !purchasePending) return false
        val result = run()
        if (result.queried) sweptThisProcess.set(true)
        if (result.resolved) purchasePending = false
        result.recovered.forEach {
            PostHogAnalytics.purchaseRecovered("direct", it.sku, reason)
        }
        // Only the first recovered purchase is published, though all are logged above.
        result.recovered.firstOrNull()?.let { _recovered.value = it }
        return true
    }

    private val _recovered = MutableStateFlow<Recovered?>(null)

    val recovered: StateFlow<Recovered?> = _recovered

    fun clear() {
        _recovered.value = null
    }

    fun onPurchasePending() {
        purchasePending = true
    }

    fun onPurchaseResolved() {
        purchasePending = false
    }

    fun onSignOut() {
        _recovered.value = null
        // Lets the next maybeRun do a first sweep again.
        sweptThisProcess.set(false)
        purchasePending = false
    }

    internal fun reconciler(context: Context): PurchaseReconciler {
        val api = ApiClient()
        return PurchaseReconciler(
            newClient = { newBillingClient(context) },
            verify = { owned -> outcomeOf(api, owned) },
            report = { e, op -> Telemetry.reportUnexpected(e, op) },
            firstRejection = { token -> markRejectionReported(context, token) },
        )
    }

    private fun markRejectionReported(context: Context, token: String): Boolean {
        return try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val reported = prefs.getStringSet(KEY_REPORTED_REJECTIONS, emptySet()).orEmpty()
            // Returns false for a token already recorded, and true the first time it is stored.
            if (token in reported) return false
            prefs.edit().putStringSet(KEY_REPORTED_REJECTIONS, reported + token).apply()

            true
        } catch (_: Exception) {
            // If preferences fail, the rejection counts as first and may be reported again.
            true
        }
    }

    internal fun outcomeOf(api: ApiClient, owned: PurchaseResult): VerifyOutcome =
        try {
            val r = api.verifyPurchase(
                provider = "direct", productId = owned.sku, purchaseToken = owned.purchaseToken,
                kind = owned.kind,
            )
            if (r.granted) VerifyOutcome.Granted(r.me)
            else VerifyOutcome.AlreadyKnown
        } catch (e: ApiException) {
            // 401 maps to Unauthorized, 400 and 409 to Rejected with the status, and any other
            // status to Retry.
            when (e.httpStatus) {
                401 -> VerifyOutcome.Unauthorized
                409, 400 -> VerifyOutcome.Rejected(e.httpStatus)
                else -> VerifyOutcome.Retry
            }
        } catch (_: Exception) {
            // Any non-API exception is treated as retryable.
            VerifyOutcome.Retry
        }
}
