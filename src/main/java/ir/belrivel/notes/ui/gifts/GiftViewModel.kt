package ir.belrivel.notes.ui.gifts

import android.app.Application

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.obs.Telemetry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the gift inbox, the session-local handled/snoozed sets and the active claim modal.
 *
 * The inbox is fetched only after [onMeLoaded] has been called; until then no gift-related
 * work is started.
 */
class GiftViewModel(app: Application) : AndroidViewModel(app) {
    internal val api = ApiClient()

    var inbox: ApiClient.GiftInbox? by mutableStateOf(null)
        private set
    /** Session-scoped IDs marked handled. */
    var handled: Set<String> by mutableStateOf(emptySet())
        private set
    /** Session-scoped IDs deferred via "Later". */
    var snoozed: Set<String> by mutableStateOf(emptySet())
        private set
    /** The active claim/failure modal, if any. */
    var override: GiftOverride? by mutableStateOf(null)
        private set

    private var initialFetchDone = false
    private var fetching = false

    /** Ordered, filtered queue of gifts built from the inbox and the session sets. */
    val queue: List<GiftQueueEntry> get() = buildGiftQueue(inbox, handled, snoozed)

    /** Called when "me" has loaded. Fetches the inbox once. */
    fun onMeLoaded() {
        if (initialFetchDone) return
        // Set before fetching, so a failed first fetch is not repeated here; later refreshes come
        // only from onResume.
        initialFetchDone = true
        fetchInbox()
    }

    /** Called on resume. Only refreshes when the inbox was already fetched at launch. */
    fun onResume() {
        if (!initialFetchDone) return
        fetchInbox()
    }

    private fun fetchInbox() {
        // Guards against overlapping fetchInbox calls, such as a resume while the first fetch is
        // still running.
        if (fetching) return
        fetching = true
        viewModelScope.launch {
            try {
                // withContext returns to the main dispatcher of viewModelScope before this write,
                // so Compose state is only written on the main thread. On failure the previous
                // inbox, possibly null, stays in place.
                inbox = withContext(Dispatchers.IO) { api.giftInbox() }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled viewModelScope still cancels; the generic catch below
                // would otherwise swallow it.
                throw e
            } catch (e: Exception) {
                // Fail open: log only.
                Telemetry.reportUnexpected(e, "gift_inbox")
            } finally {
                // Cleared in finally so a failed or cancelled fetch does not block later onResume
                // refreshes.
                fetching = false
            }
        }
    }

    // ---- strong-CTA decision ----

    /** Overlay dismissed without an explicit choice. */
    fun dismiss(head: GiftQueueEntry) {
        // The outcome depends on the current override as well as the head entry, so the same card
        // can resolve differently while a modal is open.
        when (val action = giftDismissAction(head, override)) {
            is GiftDismissAction.Celebrate -> celebrate(action.item)
            is GiftDismissAction.Snooze -> snooze(action.item.id)
            is GiftDismissAction.MarkHandled -> markHandled(action.item.id)
            GiftDismissAction.Ignore -> Unit
        }
    }

    /** Primary on a quiet confirmation. */
    fun onGreat(item: ApiClient.GiftItem) = celebrate(item)

    // ---- strong CTA actions ----

    /** Primary on a claimable card: open the claim modal and redeem. */
    fun onClaim(item: ApiClient.GiftItem) {
        override = GiftOverride.Claiming(item)
        viewModelScope.launch {
            try {
                val granted = withContext(Dispatchers.IO) {
                    api.claimPendingGift(item.id)
                }
                // The card stays in the inbox until the refresh below replaces it.
                override = GiftOverride.Claimed(granted)
                // Pull the updated inbox so the card disappears.
                fetchInboxSilently()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val outcome = classifyGiftClaimError(e)
                if (outcome == GiftClaimOutcome.ERROR) {
                    Telemetry.reportUnexpected(e, "gift_claim_pending")
                }
                // The item is kept in the failure state so onRetry and onCloseFailed can act on
                // it.
                override = GiftOverride.Failed(item, outcome)
            }
        }
    }

    /** "Later" on a strong CTA: snooze the gift and close the modal. */
    fun onLater(item: ApiClient.GiftItem) {
        snooze(item.id)
        override = null
    }

    /** Close from a claim failure WITHOUT retrying; the gift is hidden for this session. */
    fun onCloseFailed(item: ApiClient.GiftItem) {
        markHandled(item.id)
        override = null
    }

    /** "Try again" from a claim failure: re-open the modal for one more explicit attempt. */
    fun onRetry(item: ApiClient.GiftItem) = onClaim(item)

    // ---- quiet confirmation ----

    private fun celebrate(item: ApiClient.GiftItem) {
        // Hidden locally first, so the card disappears at once whether or not the server call
        // succeeds.
        markHandled(item.id)
        override = null
        // Pure acknowledgement: mark it celebrated server-side.
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.markGiftCelebrated(item.id) }
                fetchInboxSilently()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Never surfaced; the client-side handled set already removed it.
                Telemetry.reportUnexpected(e, "gift_celebrated")
            }
        }
    }

    // ---- session-local dismissal ----

    /** Hide a card by id for this session. */
    private fun markHandled(id: String) {
        if (id in handled) return
        // A new set is assigned rather than mutated, so the state write notifies observers.
        handled = handled + id
    }

    /**
     * Snooze: remove an offer from the queue for the session.
     *
     * Session-local only — no server call is made from here.
     */
    private fun snooze(id: String) {
        if (id in snoozed) return
        snoozed = snoozed + id
    }

    private fun fetchInboxSilently() {
        viewModelScope.launch {
            try {
                inbox = withContext(Dispatchers.IO) { api.giftInbox() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Fail open; errors are ignored.
            }
        }
    }
}
