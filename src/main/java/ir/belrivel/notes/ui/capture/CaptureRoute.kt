package ir.belrivel.notes.ui.capture

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.ui.billing.BillingUiState
import ir.belrivel.notes.ui.billing.BillingViewModel
import ir.belrivel.notes.ui.components.DiscardKind
import ir.belrivel.notes.ui.components.DiscardTakeDialog
import ir.belrivel.notes.ui.components.LocalToaster
import ir.belrivel.notes.ui.screens.ExtractingScreen
import ir.belrivel.notes.ui.screens.LeaveReviewDialog
import ir.belrivel.notes.ui.screens.LeaveTakeDialog
import ir.belrivel.notes.ui.screens.PaywallScreen
import ir.belrivel.notes.ui.screens.RecordingScreen
import ir.belrivel.notes.ui.screens.ReviewLinks
import ir.belrivel.notes.ui.screens.TemplateStepScreen
import ir.belrivel.notes.ui.screens.UploadReviewScreen
import ir.belrivel.notes.upload.UploadCaps

/**
 * The capture pipeline as a route. Owns the billing view-model, the paywall
 * overlay, the pending-discard dialog, the balance-warning analytics, and the
 * whole state→composable `when`, inside a full-size Box. [onOpenLibrary] and
 * [onOpenMaking] are the Idle fallbacks; [onShorter] is handed back from the
 * import review's "shorter" link.
 */
@Composable
fun CaptureRoute(
    vm: CaptureViewModel,
    modifier: Modifier = Modifier,
    onOpenLibrary: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null,
    onShorter: (() -> Unit)? = null,
    onOpenMaking: ((takeId: String) -> Unit)? = null,
) {
    val billingModel: BillingViewModel = viewModel()
    val billingState = billingModel.uiState
    // Purchases need an Activity. The cast throws ClassCastException if the composition's context
    // is not one.
    val activity = LocalContext.current as Activity

    val s = vm.state.collectAsState().value
    val levels by vm.levels.collectAsState()
    val minutesRemaining by vm.minutesRemaining.collectAsState()
    val me by vm.me.collectAsState()
    // The template library, the saved-default template id and the block
    // presets, used by the template step.
    val templates by vm.templates.collectAsState()
    val defaultTemplateId by vm.defaultTemplateId.collectAsState()
    val blockPresets by vm.blockPresets.collectAsState()
    // The last-chosen template, offered pre-selected on the next template step.
    val preferredTemplateId by vm.preferredTemplateId.collectAsState()
    val context = LocalContext.current
    val toaster = LocalToaster.current

    // Paywall overlay.
    var showPaywall by rememberSaveable { mutableStateOf(false) }
    // Which surface opened the paywall, passed on as the paywall's source.
    var paywallSource by rememberSaveable { mutableStateOf<String?>(null) }
    // The template picked for the take.
    var selectedTemplateId by rememberSaveable { mutableStateOf<String?>(null) }
    // The remembered template is applied only once.
    var preferredApplied by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(preferredTemplateId) {
        // A template the user already picked is never overwritten. Once applied, a later change of
        // the remembered id is ignored, even after the user clears the selection.
        if (!preferredApplied && selectedTemplateId == null && preferredTemplateId != null) {
            selectedTemplateId = preferredTemplateId
            preferredApplied = true
        }
    }

    LaunchedEffect(billingState) {
        if (billingState is BillingUiState.Success) {
            // The cast is explicit because the value comes from another object's property, and the
            // compiler won't smart-cast that.
            vm.applyMe((billingState as BillingUiState.Success).me)
        }
    }

    // Load store prices when the paywall opens
    LaunchedEffect(showPaywall) {
        // Prices are reloaded on every open, not just the first.
        if (showPaywall) {
            billingModel.loadPrices()
        }
    }

    // Fetch entitlements once on entry.
    LaunchedEffect(Unit) { vm.refreshEntitlements() }

    // Refresh the balance once per review (keyed on the file).
    val review = reviewOf(s)
    // Set once this review's balance has been re-read from the server. It
    // compares the count of applies (`vm.meApplied`) rather than the balance
    // value, so a refresh that returns the same balance still counts.
    val reviewFile = review?.file?.path
    // The flag is rebuilt false for each new review file, so a balance read during an earlier
    // review never counts for this one.
    var fresh by remember(reviewFile) { mutableStateOf(false) }
    // The effect is keyed on the file alone, so it restarts only when a different take reaches
    // review. A null file ends it at once and leaves the flag false.
    LaunchedEffect(reviewFile) {
        if (reviewFile == null) return@LaunchedEffect
        val before = vm.meApplied
        // Wait for the refresh this review started.
        vm.refreshEntitlements().join()
        // Both checks must hold. A refresh that fails or never applies leaves the count unchanged,
        // and the flag stays false.
        if (vm.me.value != null && vm.meApplied != before) fresh = true
    }

    // After the user closes the paywall, re-read the balance and force it on.
    var wasPaywallOpen by remember { mutableStateOf(false) }
    // The extra flag keeps the first composition, where the paywall is already closed, from
    // counting as a close. Only an open-then-close transition triggers the forced refresh.
    LaunchedEffect(showPaywall) {
        if (showPaywall) {
            wasPaywallOpen = true
        } else if (wasPaywallOpen) {
            wasPaywallOpen = false
            // The true argument forces the read, so a purchase made on the paywall shows up in the
            // balance.
            vm.refreshEntitlements(true)
        }
    }

    // "append" when adding to an existing take, else "record"/"upload". Used
    // only for analytics.
    fun tag(base: String) = if (vm.isAppendCapture) "append" else base
    // What the selected take still needs over the free balance — null = covered.
    val shortage = review?.let { shortfall(it.durationSec, me?.entitlements) }
    // With no review this is still "upload", but it is only read when a review exists.
    val source = if (review?.recorded == true) "record" else "upload"
    // Balance-warning analytics props. Null when covered or the entitlement
    // read hasn't landed.
    val props = if (shortage != null) {
        me?.entitlements?.let { ent ->
            warningProps(tag(source), shortage, ent, copyVariant(me))
        }
    } else null

    // Once-per-file dedupe: a re-mounted review must not fire
    // balance_warning_shown again. The seen-set survives rotation (saver).
    val warned = rememberSaveable(
        saver = listSaver<MutableSet<String>, String>(
            save = { it.toList() },
            restore = { it.toMutableSet() },
        ),
    ) { mutableSetOf<String>() }
    // Keyed on the three inputs that gate the event, so it re-runs when the warning appears, the
    // file changes or the balance turns fresh. A stale balance never fires it.
    LaunchedEffect(props != null, reviewFile, fresh) {
        if (!fresh) return@LaunchedEffect
        val p = props ?: return@LaunchedEffect
        val file = reviewFile ?: return@LaunchedEffect
        // add returns false for a file already in the set, so each file is reported at most once,
        // even across rotation.
        if (warned.add(file)) PostHogAnalytics.balanceWarningShown(p)
    }

    // Buy-more: fire the choice event before opening the paywall.
    val openBuyMore = {
        props?.let { PostHogAnalytics.balanceWarningChoice(it, "buy") }
        paywallSource = "balance_warning"
        showPaywall = true
    }
    // Does nothing until the warning props exist, so choices made before the balance is known are
    // not reported.
    val warnChoice = { choice: String ->
        props?.let { PostHogAnalytics.balanceWarningChoice(it, choice) }
    }
    // The minutes for the partial action, or null when it must not render.
    val partialMinMinutes = UploadCaps.current().partialMinMinutes
    // Null hides the partial action. The result depends on the shortage, the configured minimum
    // and whether this is an append.
    val partial = partialActionMinutes(shortage, partialMinMinutes, vm.isAppendCapture)

    // Confirmation gate for a recorded take: null, "rerecord" or "delete".
    // Dropped when the review is no longer a recorded take.
    var pendingDiscard by rememberSaveable { mutableStateOf<String?>(null) }
    val recorded = (s as? CaptureState.UploadReview)?.takeIf { it.recorded }
    // Keyed on presence alone, so it runs only when a recorded review appears or goes away, and
    // clears any dialog left open for the old take.
    LaunchedEffect(recorded != null) {
        if (recorded == null) pendingDiscard = null
    }
    // Discards the review and reports it to analytics.
    val onDiscardReview = { u: CaptureState.UploadReview ->
        warnChoice(if (u.recorded) "back" else "cancel")
        val action = if (!u.recorded) "delete" else "back"
        PostHogAnalytics.reviewDiscarded(action, source, (u.durationSec ?: 0.0).toLong())
        vm.discardUploadReview()
    }

    // Confirm-on-leave dialog: the take warning for a recorded review, the
    // generic dialog otherwise.
    val leaveDialog: @Composable (() -> Unit, () -> Unit) -> Unit = { leave, stay ->
        if (review?.recorded == true) LeaveTakeDialog(review.durationSec ?: 0.0, leave, stay)
        else LeaveReviewDialog(leave, stay)
    }

    // Later children draw on top, so the discard dialog covers the screens and the paywall covers
    // everything.
    Box(modifier = modifier.fillMaxSize()) {
        when (s) {
            is CaptureState.Idle -> {
                // Safety net: claim a stored take and open it in the Making
                // flow, otherwise go to the library.
                LaunchedEffect(Unit) {
                    // Runs each time Idle is entered. Opening the Making flow needs both a stored
                    // id and a handler; otherwise the library opens, if it has a handler.
                    val storedId = vm.takeStoredItemId()
                    if (storedId != null && onOpenMaking != null) onOpenMaking(storedId)
                    else onOpenLibrary?.invoke()
                }
            }
            is CaptureState.Recording -> {
                RecordingScreen(
                    elapsedSec = s.seconds,
                    minutesLeft = minutesRemaining,
                    paused = s.paused,
                    levels = levels,
                    onDiscard = { vm.reset() },
                    onTogglePause = { vm.togglePause() },
                    onStop = {
                        vm.finishToReview {
                            toaster.show("خطا در ارسال صدا. دوباره تلاش کنید.", tick = false)
                        }
                    },
                )
            }
            is CaptureState.Extracting -> {
                ExtractingScreen(
                    progress = s.progress,
                    onCancel = { vm.cancelExtraction() },
                )
            }
            is CaptureState.Compressing -> {
                ExtractingScreen(
                    progress = s.progress,
                    sub = "صدای این ویدیو طولانی است، در حال فشرده‌سازی…",
                    onCancel = { vm.cancelExtraction() },
                )
            }
            is CaptureState.Importing -> {
                ExtractingScreen(
                    progress = s.progress,
                    sub = "در حال آماده‌سازی فایل…",
                    onCancel = { vm.cancelImport() },
                )
            }
            is CaptureState.UploadReview -> {
                // Read once per composition, so the step count and the append handling below
                // agree.
                val append = vm.isAppendCapture
                UploadReviewScreen(
                    file = s.file,
                    title = if (s.recorded) "بازبینی ضبط" else "بازبینی فایل",
                    // A recorded take gets re-record/delete, each through the
                    // confirmation gate (`pendingDiscard` opens the dialog); an
                    // import gets the "shorter" link.
                    links = if (s.recorded) ReviewLinks.Record(
                        onReRecord = { pendingDiscard = "rerecord" },
                        onDelete = { pendingDiscard = "delete" },
                    ) else ReviewLinks.Import(
                        onChooseAnother = {
                            warnChoice("shorter")
                            onShorter?.invoke()
                        },
                    ),
                    step = 2,
                    steps = if (append) 3 else 4,
                    append = append,
                    minutesLeft = minutesRemaining,
                    short = shortage,
                    partialMinutes = partial,
                    isClass = copyVariant(me) == "class",
                    durationRead = s.durationRead || s.durationSec != null,
                    storing = s.storing,
                    error = s.error,
                    // Store now (without the template on an append), or
                    // continue to the template step.
                    onPrimaryConfirm = {
                        when (nextAfterReview(append, templates.isNotEmpty())) {
                            // On an append the picked template is dropped and null is sent.
                            ReviewNext.Store -> vm.confirmUpload(if (append) null else selectedTemplateId)
                            ReviewNext.TemplateStep -> vm.toTemplateStep(null)
                        }
                    },
                    onPartial = {
                        partial?.let { warnChoice("partial"); when (nextAfterReview(append, templates.isNotEmpty())) {
                            // The partial amount goes to the store or carries into the template
                            // step.
                            ReviewNext.Store -> vm.confirmUpload(selectedTemplateId, it)
                            ReviewNext.TemplateStep -> vm.toTemplateStep(it)
                        } }
                    },
                    onBuy = openBuyMore,
                    onLeave = { onDiscardReview(s) },
                    leaveConfirmation = leaveDialog,
                )
            }
            is CaptureState.TemplateStep -> {
                TemplateStepScreen(
                    templates = templates,
                    presets = blockPresets,
                    defaultId = defaultTemplateId,
                    selectedId = selectedTemplateId,
                    minutesLeft = minutesRemaining,
                    busy = s.review.storing,
                    onSave = { t, onError, onDone ->
                        vm.saveComposedTemplate(t.edited, t.pickedId, t.body, onDone, onError)
                    },
                    onConfirm = { id -> vm.confirmUpload(id) },
                    onBack = { vm.backToReview() },
                    onLeave = { onDiscardReview(s.review) },
                    onSelectedChange = { selectedTemplateId = it },
                    leaveConfirmation = leaveDialog,
                )
            }
        }

        // Confirmation dialog for replacing/deleting a recorded take.
        pendingDiscard?.let { action ->
            recorded?.let { take ->
                val rerecord = action == "rerecord"
                // A missing duration is reported as 0. toLong truncates, so 59.9 becomes 59.
                val durationSec = take.durationSec ?: 0.0
                // Shown only while a dialog is pending and the review is still a recorded take. A
                // pending value with no recorded take draws nothing.
                DiscardTakeDialog(
                    kind = if (rerecord) DiscardKind.ReRecord else DiscardKind.Delete,
                    sec = durationSec,
                    onConfirm = {
                        pendingDiscard = null
                        if (rerecord) {
                            warnChoice("shorter")
                            PostHogAnalytics.reviewDiscarded("replace", "record", durationSec.toLong())
                            vm.reRecord()
                        } else {
                            warnChoice("cancel")
                            PostHogAnalytics.reviewDiscarded("delete", "record", durationSec.toLong())
                            vm.discardUploadReview()
                        }
                    },
                    onKeep = { pendingDiscard = null },
                )
            }
        }

        // Paywall overlay.
        if (showPaywall) {
            // On close the source is cleared and billing returns to idle, so the next open starts
            // fresh.
            PaywallScreen(
                me = me,
                onClose = {
                    showPaywall = false
                    paywallSource = null
                    billingModel.resetToIdle()
                },
                onPurchase = { product ->
                    billingModel.purchase(activity, product, me)
                },
                storePrices = billingModel.storePrices,
                billingUiState = billingState,
                inflateMonthly = true,
                source = paywallSource,
            )
        }
    }
}
