package ir.belrivel.notes

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.billing.PurchaseRecovery
import ir.belrivel.notes.data.OnboardingStore
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.notify.PushRegistration
import ir.belrivel.notes.recording.PendingReview
import ir.belrivel.notes.recording.RecordingService
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.gifts.GiftViewModel
import ir.belrivel.notes.ui.messages.MessagesViewModel
import ir.belrivel.notes.ui.screens.PaymentResultArgs
import ir.belrivel.notes.ui.screens.paymentFailureReason
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.update.UpdateGate
import ir.belrivel.notes.update.ApkUpdater
import ir.belrivel.notes.upload.UploadQueue
import ir.belrivel.notes.util.AppForeground
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pending navigation requests are held as state flows so intents that arrive before or after
 * composition reach MainContent the same way.
 */
class MainActivity : ComponentActivity() {

    internal val captureViewModel: CaptureViewModel by viewModels()
    internal val giftViewModel: GiftViewModel by viewModels()
    internal val messagesViewModel: MessagesViewModel by viewModels()

    /** In-app update gate. */
    internal val updateGate = UpdateGate()

    /** Direct-download self-updater; may be null. */
    internal val apkUpdater by lazy { ApkUpdater.get(applicationContext) }

    /** Note id that an incoming intent asked to open. */
    internal val openNoteRequest = MutableStateFlow<String?>(null)

    /** Set when an incoming intent asks to open the account page. */
    internal val openAccountRequest = MutableStateFlow<Boolean?>(null)

    /** Note id to open on the plan screen after a successful payment. */
    internal val openPlanActiveRequest = MutableStateFlow<String?>(null)

    /** Pending request to open a message. */
    internal val openMessageRequest = MutableStateFlow<String?>(null)

    /** Pending call-to-action request. */
    internal val openCtaRequest = MutableStateFlow<String?>(null)

    /** Result shown on the payment-result page. */
    internal val paymentResult = MutableStateFlow<PaymentResultArgs?>(null)

    /**
     * Edge-to-edge is set before super.onCreate, and Session.init runs before the push, upload and
     * intent steps that follow it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge with transparent light system bars.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT), navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        Session.init(applicationContext)
        // Checked here and again on every start.
        updateGate.check()
        apkUpdater?.sweep()
        PushRegistration.register()
        UploadQueue.reconcile(applicationContext)
        val onboarding = OnboardingStore(applicationContext)
        setContent {
            AvajeTheme {
                MainActivityOnCreateContent(this, onboarding)
            }
        }
        // Runs on every creation, including recreates, when the launch intent may still carry the
        // review action.
        handleReviewRecordingIntent(intent)
        // A payment deep link (avaje://payment?…) is read only on a fresh
        // launch; on recreate the result is restored from the saved bundle,
        // so reading the launch intent again would resurrect a dismissed
        // payment screen.
        if (savedInstanceState == null) handlePaymentDeepLink(intent)
        else paymentResult.value = restorePaymentResult(savedInstanceState)
        // Cold-start open requests; later ones arrive through onNewIntent.
        handleOpenNoteIntent(intent)
        handleOpenAccountIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the launch intent so later getIntent calls see this one.
        setIntent(intent)
        handleReviewRecordingIntent(intent)
        // No saved-state check is needed here, because a new intent is a new payment result.
        handlePaymentDeepLink(intent)
        handleOpenNoteIntent(intent)
        handleOpenAccountIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStopped in onStop to track whether the app is in the foreground.
        AppForeground.onStarted()
        updateGate.check()
        apkUpdater?.onResume(this)
        PurchaseRecovery.maybeRun(applicationContext, reason = "foreground")
    }

    override fun onStop() {
        super.onStop()
        AppForeground.onStopped()
    }

    /** Raises the open-note request when the intent asks to open a note. */
    private fun handleOpenNoteIntent(intent: Intent?) {
        // Null intents and other actions leave the request unchanged, as does a missing note id.
        if (intent?.action != ACTION_OPEN_NOTE) return
        intent.getStringExtra(EXTRA_OPEN_NOTE_ID)?.let { openNoteRequest.value = it }
    }

    /** Raises the open-account request when the intent asks for the account page. */
    private fun handleOpenAccountIntent(intent: Intent?) {
        if (intent?.action != ACTION_OPEN_ACCOUNT) return
        // Null means no request; only true is ever set here.
        openAccountRequest.value = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // With no result, nothing is saved, so a restore yields null.
        paymentResult.value?.let { r ->
            outState.putString(STATE_PAYMENT_STATUS, r.status)
            outState.putString(STATE_PAYMENT_PRODUCT, r.product)
            outState.putString(STATE_PAYMENT_REF_ID, r.refId)
        }
    }

    private fun restorePaymentResult(state: Bundle): PaymentResultArgs? {
        // Status decides whether a result existed; product and ref id may be null.
        val status = state.getString(STATE_PAYMENT_STATUS) ?: return null
        return PaymentResultArgs(
            status = status,
            product = state.getString(STATE_PAYMENT_PRODUCT),
            refId = state.getString(STATE_PAYMENT_REF_ID),
        )
    }

    /** Turns an avaje://payment deep link into a payment result; a missing
     *  status counts as failed. */
    private fun handlePaymentDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        // Other data URIs, such as other schemes or hosts, are ignored.
        if (uri.scheme != "avaje" || uri.host != "payment") return
        val args = PaymentResultArgs(
            status = uri.getQueryParameter("status") ?: "failed",
            product = uri.getQueryParameter("product"),
            refId = uri.getQueryParameter("ref_id"),
        )
        // Reported before the result is shown; a repeat of the same link reports again.
        reportPaymentOutcome(args)
        paymentResult.value = args
    }

    private fun reportPaymentOutcome(args: PaymentResultArgs) {
        // A non-null reason marks a failure, which is reported and not tracked as a product.
        val failureReason = paymentFailureReason(args.status)
        if (failureReason != null) {
            PostHogAnalytics.purchaseFailed(reason = failureReason, channel = "direct", sku = args.product)
            return
        }
        // A success without a product is shown but not tracked.
        val product = args.product ?: return
        lifecycleScope.launch { reportPaymentOutcomeCompletion(product) }
    }

    private fun handleReviewRecordingIntent(intent: Intent?) {
        if (intent?.action != ACTION_REVIEW_RECORDING) return
        // Register the expected take before asking the widget's recording to stop.
        val waiter = PendingReview.expect()
        // setPackage keeps the broadcast within this app.
        sendBroadcast(Intent(RecordingService.ACTION_WIDGET_STOP).setPackage(packageName))
        lifecycleScope.launch {
            // Wait briefly for the take; fall back to a rescan if none arrives.
            val handedOff = withTimeoutOrNull(3_000) { waiter.await() }
            if (handedOff == null) {
                captureViewModel.rescanTakesSoon()
            } else if (Session.loggedIn.value) {
                captureViewModel.enterReview(handedOff.file, handedOff.seconds)
            } else {
                // Logged out: a forced scan lists unsent takes for recovery instead of opening review.
                captureViewModel.scanForUnsentTakes(force = true)
            }
        }
    }

    companion object {
        const val ACTION_REVIEW_RECORDING = "ir.belrivel.notes.REVIEW_RECORDING"

        /** Intent action asking to open a note. */
        const val ACTION_OPEN_NOTE = "ir.belrivel.notes.OPEN_NOTE"
        const val EXTRA_OPEN_NOTE_ID = "ir.belrivel.notes.OPEN_NOTE_ID"

        /** Intent action asking to open the account page. */
        const val ACTION_OPEN_ACCOUNT = "ir.belrivel.notes.OPEN_ACCOUNT"

        /**
         * Bundle keys for the payment result restored in onCreate.
         */
        private const val STATE_PAYMENT_STATUS = "payment_result_status"
        private const val STATE_PAYMENT_PRODUCT = "payment_result_product"
        private const val STATE_PAYMENT_REF_ID = "payment_result_ref_id"
    }
}
