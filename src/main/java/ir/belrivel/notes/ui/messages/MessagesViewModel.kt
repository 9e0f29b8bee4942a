package ir.belrivel.notes.ui.messages

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.obs.Telemetry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Message inbox state: the inbox list (`refreshInbox`), the opened message detail,
 * the in-memory answer runner and the at-most-once home promotion.
 */
class MessagesViewModel(app: Application) : AndroidViewModel(app) {

    internal val api = ApiClient()

    var inbox by mutableStateOf<ApiClient.MessageInbox?>(null); private set
    var inboxLoading by mutableStateOf(false); private set
    var inboxError by mutableStateOf(false); private set
    private var fetching = false

    var detail by mutableStateOf<ApiClient.MessageDetail?>(null); internal set
    var detailLoading by mutableStateOf(false); private set
    var detailError by mutableStateOf<String?>(null); private set

    // ── Answer runner state (in memory): the current message, question index,
    // completion flag and per-question drafts.
    var runnerMessageId by mutableStateOf<String?>(null); private set
    var runnerIndex by mutableStateOf(0); private set
    var runnerDone by mutableStateOf(false); private set
    val runnerDrafts = mutableStateMapOf<String, Draft>()

    fun startRunner(id: String) {
        // Reopening the runner for the same message keeps its index and drafts.
        if (runnerMessageId == id) return
        runnerMessageId = id; runnerIndex = 0; runnerDone = false; runnerDrafts.clear()
    }
    fun goToQuestion(i: Int) { runnerIndex = i }
    fun setDraft(questionId: String, draft: Draft?) {
        // Passing null removes the draft.
        if (draft == null) runnerDrafts.remove(questionId) else runnerDrafts[questionId] = draft
    }
    fun markRunnerDone() { runnerDone = true }

    // ── At-most-once home promotion: one in-process claim, so a later poll never
    // shows a second promotion in the same process.
    var promotion by mutableStateOf<ApiClient.MessageItem?>(null); private set

    fun refreshInbox() {
        // Overlapping calls are dropped, not queued, so at most one inbox fetch runs at a time.
        if (fetching) return
        fetching = true
        // The spinner shows only on the first load; later refreshes keep the old inbox visible.
        if (inbox == null) inboxLoading = true
        viewModelScope.launch {
            try {
                inbox = withContext(Dispatchers.IO) { api.messageInbox() }
                inboxError = false
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope is not counted as an inbox error.
                throw e
            } catch (e: Exception) {
                inboxError = true
                // Only non-API failures are reported to telemetry.
                if (e !is ApiException) Telemetry.reportUnexpected(e, "message_inbox")
            } finally {
                inboxLoading = false
                fetching = false
            }
        }
    }

    fun open(id: String) {
        // Reopening the same message keeps the old detail on screen while it reloads, so no
        // spinner shows.
        if (detail?.item?.id != id) detail = null
        detailLoading = detail == null
        detailError = null
        viewModelScope.launch {
            try {
                val d = withContext(Dispatchers.IO) { api.message(id) }
                detail = d
                PostHogAnalytics.messageOpened(d.item.kind)
                if (!d.item.seen) {
                    // A failed seen mark is ignored; the inbox is still refreshed.
                    runCatching { withContext(Dispatchers.IO) { api.markMessageSeen(id) } }
                    refreshInbox() // update the unread state
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                // A 404 means the message no longer exists.
                detailError = if (e.httpStatus == 404) "gone" else "network"
            } catch (e: Exception) {
                detailError = "network"
            } finally { detailLoading = false }
        }
    }

    fun dismiss(item: ApiClient.MessageItem) {
        PostHogAnalytics.messageDismissed(item.kind)
        viewModelScope.launch {
            runCatching { withContext(Dispatchers.IO) { api.markMessageDismissed(item.id) } }
            refreshInbox()
        }
    }

    /** Submits the answers and reports the outcome through [onResult]
     *  (null on success), then reloads the inbox and the message detail. */
    fun submit(
        id: String,
        answers: List<ApiClient.MessageAnswer>,
        questionCount: Int,
        onResult: (ApiException?) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.submitMessageAnswers(id, answers) }
                PostHogAnalytics.messageAnswered(questionCount)
                // The caller gets the outcome before the reloads, so a failing reload cannot
                // change it.
                onResult(null)
                refreshInbox()
                // If this refetch fails, the previous detail stays.
                runCatching { detail = withContext(Dispatchers.IO) { api.message(id) } }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ApiException) {
                onResult(e)
            } catch (e: Exception) {
                // Non-API failures use status 0 with a "network_error" code.
                onResult(ApiException(0, "network_error", e.message ?: "network"))
            }
        }
    }

    // ── Home promotion of the inbox's `promote` item, gated by `canShowPromotion`.
    fun maybePromote(allowedNow: Boolean) {
        val promote = inbox?.promote ?: return
        if (promotion != null) return
        if (!canShowPromotion(allowedNow, false, false, promotedThisProcess)) return
        // The claim is taken before the server call, so a failed mark never allows a second
        // promotion in this process.
        promotedThisProcess = true
        promotion = promote
        PostHogAnalytics.messagePromoted(promote.kind)
        viewModelScope.launch {
            // Mark the item as promoted on the server.
            runCatching { withContext(Dispatchers.IO) { api.markMessagePromoted(promote.id) } }
            refreshInbox()
        }
    }

    /**
     * The process claim stays set, so closing never lets another promotion show.
     */
    fun closePromotion() { promotion = null }
    fun clearDetail() { detail = null; detailError = null }

    companion object {
        // Process-lifetime single claim for the home promotion.
        @Volatile var promotedThisProcess: Boolean = false
    }
}
