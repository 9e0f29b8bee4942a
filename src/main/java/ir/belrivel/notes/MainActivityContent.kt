package ir.belrivel.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.OnboardingStore
import ir.belrivel.notes.data.UpdateStore
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.ui.AvajeApp
import ir.belrivel.notes.ui.auth.LoginScreen
import ir.belrivel.notes.ui.capture.CaptureState
import ir.belrivel.notes.ui.components.TakeRecoveryDialog
import ir.belrivel.notes.ui.components.Toaster
import ir.belrivel.notes.ui.components.ToastHost
import ir.belrivel.notes.ui.gifts.GiftSheet
import ir.belrivel.notes.ui.gifts.giftSheetAllowed
import ir.belrivel.notes.ui.messages.MessagePromotionSheet
import ir.belrivel.notes.ui.messages.canShowPromotion
import ir.belrivel.notes.ui.onboarding.OnboardingQuestionsScreen
import ir.belrivel.notes.ui.onboarding.OnboardingScreen
import ir.belrivel.notes.ui.screens.PaymentResultScreen
import ir.belrivel.notes.ui.update.ForceUpdateScreen
import ir.belrivel.notes.ui.update.SoftUpdateSheet
import ir.belrivel.notes.ui.update.UpdateState

internal class MainActivityContent(
  private val activity: MainActivity,
  private val store: OnboardingStore,
  private val toaster: Toaster,
) {
  @Composable
  operator fun invoke() {
    // A forced update replaces everything else; the toast host is drawn
    // last so toasts stay above every screen and sheet.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
      val update by activity.updateGate.state.collectAsState()
      val loggedInState = Session.loggedIn.collectAsState()
      val loggedIn by loggedInState
      val updateStore = remember { UpdateStore(activity.applicationContext) }
      // Starts from the stored value. The dismiss handler updates both the store and this state,
      // so the sheet hides at once and stays hidden after a restart.
      var dismissedSoftBuild by remember {
        mutableIntStateOf(updateStore.dismissedSoftBuild())
      }
      if (update is UpdateState.Force) {
        // The cast is needed because a delegated property is not smart-cast after the check.
        ForceUpdateScreen((update as UpdateState.Force).info, activity.apkUpdater)
      } else {
        // Read from the store only once. The callbacks below mark onboarding as done, both in the
        // store and here.
        val onboardedState = remember { mutableStateOf(store.isOnboarded()) }
        var onboarded by onboardedState
        // The intro shows until it is finished (the questions follow) or
        // skipped (which marks onboarding as done right away).
        var introSeen by rememberSaveable { mutableStateOf(false) }
        // Reported by the app content; holds back the gift sheet and the
        // message promotion.
        var captureOwnsScreen by remember { mutableStateOf(false) }
        // Reported by the app content: true on a resting screen (library or account), the only
        // place the message promotion shows.
        var onRestingScreen by remember { mutableStateOf(false) }
        when {
          // After the intro is finished, onboarded is still false, so the questions branch below
          // takes over.
          !onboarded && !introSeen -> OnboardingScreen(
            onFinish = { introSeen = true },
            onLogin = {
              store.markOnboarded()
              onboarded = true
            },
          )
          onboarded -> if (loggedIn) {
            AvajeApp(
              activity.captureViewModel,
              openNoteRequest = activity.openNoteRequest,
              onNoteRequestHandled = { activity.openNoteRequest.value = null },
              openAccountRequest = activity.openAccountRequest,
              onAccountRequestHandled = { activity.openAccountRequest.value = null },
              onCaptureOwnsScreenChanged = { captureOwnsScreen = it },
              messagesViewModel = activity.messagesViewModel,
              openMessageRequest = activity.openMessageRequest,
              onMessageRequestHandled = { activity.openMessageRequest.value = null },
              openCtaRequest = activity.openCtaRequest,
              onCtaRequestHandled = { activity.openCtaRequest.value = null },
              onRestingScreenChanged = { onRestingScreen = it },
              openPlanActiveRequest = activity.openPlanActiveRequest,
              onPlanActiveRequestHandled = { activity.openPlanActiveRequest.value = null },
            )
          } else {
            LoginScreen()
          }
          else -> OnboardingQuestionsScreen(
            onFinish = {
              store.markOnboarded()
              onboarded = true
            },
            onLogin = {
              store.markOnboarded()
              onboarded = true
            },
          )
        }
        // The payment result is drawn over the app content. Its action, or
        // being logged out, clears it.
        val paymentResult by activity.paymentResult.collectAsState()
        val safeMe by activity.captureViewModel.me.collectAsState()
        // Reloads the gift queue whenever the signed-in account becomes known.
        LaunchedEffect(loggedIn, safeMe?.phone) {
          // The phone is part of the key, so switching accounts reloads the gifts even while
          // loggedIn stays true.
          activity.refreshOnMeLoaded(loggedIn, safeMe)
        }
        val lifecycleOwner = LocalLifecycleOwner.current
        DisposableEffect(lifecycleOwner) {
          val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
              activity.giftViewModel.onResume()
              // Reads Session directly because this observer keeps the value it captured when it
              // was created, so the collected loggedIn would go stale.
              if (Session.loggedIn.value) activity.messagesViewModel.refreshInbox()
            }
          }
          lifecycleOwner.lifecycle.addObserver(observer)
          // Removes the observer when the lifecycle owner changes or this leaves composition, so
          // resume callbacks never pile up.
          onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
        paymentResult?.let { result ->
          // Keyed on the result so a new return starts from a fresh state.
          val refreshed = remember(result) { mutableStateOf(false) }
          // Runs once per distinct result. The gift queue is always reloaded, since a payment may
          // have added a gift.
          LaunchedEffect(result) {
            activity.finishPaymentRefresh(result, refreshed)
            activity.giftViewModel.onResume()
          }
          if (loggedIn) {
            PaymentResultScreen(
              args = result,
              me = if (refreshed.value) safeMe else null,
              onClose = {
                activity.paymentResult.value = null
                activity.openAccountRequest.value = true
              },
            )
          } else {
            // Clearing here means a result left over from a signed-out session is never shown
            // after the next sign-in.
            activity.paymentResult.value = null
          }
        }
        // A soft update is offered to signed-in users until they dismiss
        // that build.
        val softUpdate = update as? UpdateState.Soft
        // Only a newer build reopens the sheet: after dismissing build 41, build 41 stays hidden,
        // but build 42 shows again.
        if (softUpdate != null && loggedIn && softUpdate.info.latestBuild > dismissedSoftBuild) {
          SoftUpdateSheet(
            info = softUpdate.info,
            updater = activity.apkUpdater,
            onDismiss = {
              updateStore.setDismissedSoftBuild(softUpdate.info.latestBuild)
              dismissedSoftBuild = softUpdate.info.latestBuild
            },
          )
        }
        if (giftSheetAllowed(onboarded, loggedIn, paymentResult != null, captureOwnsScreen)) {
          GiftSheet(
            model = activity.giftViewModel,
            onEntitlementsChanged = {
              activity.captureViewModel.refreshEntitlements(force = true)
            },
          )
        }
        // The message promotion waits for onboarding, sign-in and any
        // payment result, and yields to a pending gift.
        val showPromotion = onboarded && loggedIn && paymentResult == null &&
          canShowPromotion(
            onLibraryOrAccount = onRestingScreen,
            giftSheetBusy = activity.giftViewModel.queue.isNotEmpty(),
            captureBusy = captureOwnsScreen,
            shownThisProcess = false,
          )
        // Keyed on the promoted message id too, so a new promotion in a reloaded inbox is tried
        // again while the promotion can show.
        LaunchedEffect(
          showPromotion,
          activity.messagesViewModel.inbox?.promote?.id,
        ) {
          promoteMessagesIfAllowed(activity, showPromotion)
        }
        // Loads the inbox once the user is both signed in and onboarded.
        LaunchedEffect(loggedIn, onboarded) {
          if (loggedIn && onboarded) activity.messagesViewModel.refreshInbox()
          scanUnsentTakesIfReady(activity, loggedInState, onboardedState)
        }
        // Offers to recover the first interrupted take once nothing else is
        // in the way and no capture is running.
        val recoverQueue by activity.captureViewModel.recoverable.collectAsState()
        val captureState by activity.captureViewModel.state.collectAsState()
        // Only one take is offered at a time. Once it is recovered or deleted, the next one in the
        // queue takes its place.
        recoverQueue.firstOrNull()
          ?.takeIf {
            onboarded && loggedIn && paymentResult == null &&
              captureState is CaptureState.Idle
          }
          ?.let { take ->
            key(take.file.path) {
              TakeRecoveryDialog(
                seconds = take.seconds,
                startedAt = take.startedAt,
                onRecover = { activity.captureViewModel.recoverTake(take) },
                onLater = { activity.captureViewModel.postponeRecoveredTakes() },
                onDelete = { activity.captureViewModel.deleteRecoveredTake(take) },
              )
            }
          }
        // Accepting a survey opens it as a message; otherwise the
        // call-to-action link is opened.
        activity.messagesViewModel.promotion?.let { offer ->
          MessagePromotionSheet(
            item = offer,
            onPrimary = {
              activity.messagesViewModel.closePromotion()
              if (offer.kind == "survey") {
                activity.openMessageRequest.value = offer.id
              } else if (offer.ctaUrl != null) {
                // Only the call-to-action path is reported. Survey acceptance is not.
                PostHogAnalytics.messageCtaClicked()
                activity.openCtaRequest.value = offer.ctaUrl
              }
            },
            onLater = { activity.messagesViewModel.closePromotion() },
          )
        }
      }
      ToastHost(toaster)
    }
  }
}
