package ir.belrivel.notes.ui.gifts

import ir.belrivel.notes.ui.capture.CaptureState

/** True when capture owns the screen: on the capture route while capture isn't idle. */
fun captureOwnsScreen(onCaptureRoute: Boolean, state: CaptureState): Boolean =
    onCaptureRoute && state !is CaptureState.Idle

/** Whether the gift sheet may open: an onboarded, logged-in user, no payment result
 *  showing, and nothing else owning the screen. */
fun giftSheetAllowed(
    onboarded: Boolean,
    loggedIn: Boolean,
    paymentResultShowing: Boolean,
    screenOwned: Boolean,
): Boolean = onboarded && loggedIn && !paymentResultShowing && !screenOwned
