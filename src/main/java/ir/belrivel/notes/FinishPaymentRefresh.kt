package ir.belrivel.notes

import androidx.compose.runtime.MutableState
import ir.belrivel.notes.ui.capture.PartialContinueStore
import ir.belrivel.notes.ui.screens.PaymentResultArgs

/** After a successful payment, waits for the entitlement refresh to finish,
 *  marks it done, and opens the plan screen for a pending partial note. */
internal suspend fun MainActivity.finishPaymentRefresh(
    args: PaymentResultArgs,
    refreshed: MutableState<Boolean>,
) {
    if (args.status != "success") return
    // join waits for the forced refresh so the flag is set only after it ends.
    captureViewModel.refreshEntitlements(force = true).join()
    refreshed.value = true
    PartialContinueStore.read(applicationContext)?.let { note ->
        PartialContinueStore.clear(applicationContext)
        paymentResult.value = null
        openPlanActiveRequest.value = note.noteId
    }
}
