package ir.belrivel.notes.ui.capture

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.AppMetricaAnalytics
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.analytics.TestAccountFlag
import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.ChannelCardStore
import ir.belrivel.notes.data.MoveResult
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteShare
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.data.Published
import ir.belrivel.notes.data.Task
import ir.belrivel.notes.data.TasksRepository
import ir.belrivel.notes.data.TemplateSaveBody
import ir.belrivel.notes.data.VpnHintStore
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.NetworkInfo
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.net.retryingRead
import ir.belrivel.notes.notify.NoteNotifier
import ir.belrivel.notes.obs.Telemetry
import ir.belrivel.notes.recording.PendingReview
import ir.belrivel.notes.recording.RecordingCoordinator
import ir.belrivel.notes.recording.RecordingService
import ir.belrivel.notes.recording.RecordingSession
import ir.belrivel.notes.recording.TakeStore
import ir.belrivel.notes.upload.ContinueResult
import ir.belrivel.notes.upload.UploadProgress
import ir.belrivel.notes.upload.UploadProgressBus
import ir.belrivel.notes.upload.UploadQueue
import ir.belrivel.notes.upload.UploadQueueItem
import ir.belrivel.notes.upload.isSentTail
import ir.belrivel.notes.util.AppForeground
import ir.belrivel.notes.util.ExtractedAudio
import ir.belrivel.notes.util.VideoAudioException
import ir.belrivel.notes.util.copyUriToCache
import ir.belrivel.notes.util.extractAudio
import ir.belrivel.notes.util.isExtractedAudioTooLarge
import ir.belrivel.notes.util.reencodeMono
import ir.belrivel.notes.util.tehranDate
import ir.belrivel.notes.util.tehranWeekStart
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Extends AndroidViewModel, so it keeps the Application rather than an Activity; getApplication()
 * supplies the Context for NetworkInfo, UploadQueue, the recording service and the file helpers.
 */
class CaptureViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Counts refreshTemplates calls still running, so templatesLoading turns false only when the
     * last overlapping load ends. Example: two calls raise it to 2, the first finally block lowers
     * it to 1 and the spinner stays, the second lowers it to 0 and the spinner goes.
     */
    private var templateLoadsInFlight = 0
    /**
     * Handle of the 3-second poll loop. ensurePolling starts a new loop only when this is null or
     * inactive, and the loop sets it back to null when it stops itself.
     */
    private var pollJob: Job? = null
    /**
     * Replaced by each beginExtraction and cancelled by the next one or by cancelExtraction, so at
     * most one extraction writes progress into _state.
     */
    private var extractionJob: Job? = null
    /**
     * Makes scanForUnsentTakes a once-per-ViewModel action unless it is called with force = true.
     */
    private var takesScanned = false
    /**
     * Shared by refreshNotes, which skips while it is active, and afterTagChange, which replaces
     * it and cancels the job it held.
     */
    private var notesJob: Job? = null
    /**
     * Watches the current recording session. It is replaced on each start, and cancelled by
     * finishToReview, reset and onCleared.
     */
    private var recordObserverJob: Job? = null
    /**
     * Lets refreshEntitlements hand back the running refresh instead of starting a second one.
     */
    private var entitlementsJob: Job? = null
    /**
     * Only one import copies at a time; beginImport cancels the previous job before starting a new
     * one.
     */
    private var importJob: Job? = null
    /**
     * A newer search cancels the older one, so only the latest query can write searchResults.
     */
    private var searchJob: Job? = null
    /**
     * Every fetchNoteDetail call cancels the previous one whatever its id, so when detail fetches
     * overlap (create share, publish, revoke) only the last one completes.
     */
    private var noteDetailJob: Job? = null
    /**
     * Set by setCollectionTarget and read by storeTake when it enqueues. It is cleared after a
     * successful store and by reset, discardUploadReview, enterReview and recoverTake.
     */
    private var collectionTargetId: String? = null
    /**
     * Non-null marks the next stored take as an append to this note (see isAppendCapture). It is
     * cleared at the same points as collectionTargetId.
     */
    private var appendTargetNoteId: String? = null

    /**
     * Internal so the helper task and call classes, which receive this ViewModel, can reach the
     * same client.
     */
    internal val api = ApiClient()

    /**
     * Internal and mutable because UploadReviewStore, the stored-id collector and the helper
     * actions write the capture state directly. beginUploadReview updates it with compareAndSet.
     */
    internal val _state = MutableStateFlow<CaptureState>(CaptureState.Idle)
    val state: StateFlow<CaptureState> = _state.asStateFlow()

    /**
     * Filled by applyMe from the entitlements, and reset to null by the login collector in init
     * when the session ends.
     */
    private val _minutesRemaining = MutableStateFlow<Int?>(null)
    val minutesRemaining: StateFlow<Int?> = _minutesRemaining.asStateFlow()

    /**
     * Holds the current profile. me and meApplied read from it, and applyMe and
     * dismissUnfinishedCheckout write into it through apply.
     */
    private val profile = ProfileState()
    val me: StateFlow<ApiClient.Me?> = profile.me

    val meApplied: Long
        get() = profile.applied

    /**
     * Internal so helpers outside this class can raise it. applyMe and a logout both clear it.
     */
    internal val _meError = MutableStateFlow(false)
    val meError: StateFlow<Boolean> = _meError.asStateFlow()

    /**
     * Started eagerly with the current connectivity as its initial value, so isOnline.value is
     * meaningful before the flow first emits.
     */
    val isOnline: StateFlow<Boolean> = NetworkInfo.onlineFlow(getApplication<Application>())
        .stateIn(viewModelScope, SharingStarted.Eagerly, NetworkInfo.isOnline(getApplication<Application>()))

    /**
     * The snooze deadline is a millisecond timestamp. vpnHintVisible compares it with the clock
     * only when the VPN flow, isOnline or this flow emits, so a deadline that passes with no such
     * emission does not by itself bring the hint back.
     */
    private val vpnHintStore = VpnHintStore(app)
    /**
     * Read once at construction. After that, dismissVpnHint is what moves it forward.
     */
    private val vpnHintSnoozedUntil = MutableStateFlow(vpnHintStore.snoozedUntil())

    // Shown while a VPN is up, unless the user snoozed the hint.
    val vpnHintVisible: StateFlow<Boolean> = combine(
        NetworkInfo.vpnFlow(getApplication<Application>()),
        isOnline,
        vpnHintSnoozedUntil,
    ) { vpn, online, snoozedUntil ->
        vpn && online && System.currentTimeMillis() >= snoozedUntil
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Persists whether the channel card was retired, so the flag survives new ViewModel instances.
     */
    private val channelCardStore = ChannelCardStore(app)
    /**
     * Seeded from the store so a card retired earlier stays hidden from the first frame.
     */
    private val _channelCardDone = MutableStateFlow(channelCardStore.isDone())
    val channelCardDone: StateFlow<Boolean> = _channelCardDone

    private val _tagSuggestions = MutableStateFlow<List<String>>(emptyList())
    val tagSuggestions: StateFlow<List<String>> = _tagSuggestions.asStateFlow()

    private val _taskTags = MutableStateFlow<List<String>>(emptyList())
    val taskTags: StateFlow<List<String>> = _taskTags.asStateFlow()

    /**
     * Null means tag usage has not been loaded yet, which callers can tell apart from an empty
     * list of tags.
     */
    private val _tagUsage = MutableStateFlow<List<ApiClient.TagUsage>?>(null)
    val tagUsage: StateFlow<List<ApiClient.TagUsage>?> = _tagUsage.asStateFlow()

    private val _templates = MutableStateFlow<List<ApiClient.Template>>(emptyList())
    val templates: StateFlow<List<ApiClient.Template>> = _templates.asStateFlow()

    private val _blockPresets = MutableStateFlow<List<BlockPreset>>(emptyList())
    val blockPresets: StateFlow<List<BlockPreset>> = _blockPresets.asStateFlow()

    /**
     * Starts true so the template picker shows loading before the first refreshTemplates finishes.
     */
    private val _templatesLoading = MutableStateFlow(true)
    val templatesLoading: StateFlow<Boolean> = _templatesLoading.asStateFlow()

    /**
     * This id and preferredTemplateId come from the same listTemplates response as the template
     * list, so they always change together.
     */
    private val _defaultTemplateId = MutableStateFlow<String?>(null)
    val defaultTemplateId: StateFlow<String?> = _defaultTemplateId.asStateFlow()

    private val _preferredTemplateId = MutableStateFlow<String?>(null)
    val preferredTemplateId: StateFlow<String?> = _preferredTemplateId.asStateFlow()

    private val _collections = MutableStateFlow<List<ApiClient.Collection>>(emptyList())
    val collections: StateFlow<List<ApiClient.Collection>> = _collections.asStateFlow()

    /**
     * Holds the one collection open in detail. Most collection mutations replace it only when its
     * id matches the collection they changed.
     */
    private val _openCollection = MutableStateFlow<ApiClient.Collection?>(null)
    val openCollection: StateFlow<ApiClient.Collection?> = _openCollection.asStateFlow()

    /**
     * Both flows belong to the shared repositories, so every writer to NotesRepository or
     * TasksRepository shows up here without extra wiring.
     */
    val notes: StateFlow<List<Note>> = NotesRepository.notes
    val tasks: StateFlow<List<Task>> = TasksRepository.tasks

    /**
     * Null means no search is active; clearSearch puts it back to null, while an empty list means
     * a search found nothing.
     */
    private val _searchResults = MutableStateFlow<List<Note>?>(null)
    val searchResults: StateFlow<List<Note>?> = _searchResults.asStateFlow()

    /**
     * A SharedFlow with no replay, so a completion reaches only collectors present at the time.
     * The buffer of 8 lets the poll loop's tryEmit succeed without suspending; once it is full,
     * tryEmit returns false and that event is dropped.
     */
    private val _noteCompletions = MutableSharedFlow<NoteCompletion>(extraBufferCapacity = 8)
    val noteCompletions: SharedFlow<NoteCompletion> = _noteCompletions.asSharedFlow()

    /**
     * The outbox, partial tails and per-item progress come straight from UploadQueue and
     * UploadProgressBus, so uploads started elsewhere also show up here.
     */
    val queue: StateFlow<List<UploadQueueItem>> = UploadQueue.outbox
    val partialTails: StateFlow<List<UploadQueueItem>> = UploadQueue.partialTails
    val uploadProgress: StateFlow<Map<String, UploadProgress>> = UploadProgressBus.progress

    val error = UploadQueue.latestFailureMessage

    /**
     * Lets the notes list tell "still loading" apart from "no notes". fetchNotes sets it in its
     * finally block whatever the outcome.
     */
    private val _firstLoadDone = MutableStateFlow(false)
    val firstLoadDone: StateFlow<Boolean> = _firstLoadDone.asStateFlow()

    /**
     * Recording level samples, internal so the session observers can append to them. Every path
     * that ends or abandons a recording empties the list.
     */
    internal val _levels = MutableStateFlow<List<Float>>(emptyList())
    val levels: StateFlow<List<Float>> = _levels.asStateFlow()

    /**
     * The three attach calls run before notes.value is read below, so the first-load check sees
     * what the repositories made available on attach.
     */
    init {
        NotesRepository.attach(getApplication<Application>())
        TasksRepository.attach(getApplication<Application>())
        UploadQueue.attach(getApplication<Application>())
        // Notes already cached on disk count as a finished first load.
        if (notes.value.isNotEmpty()) {
            _firstLoadDone.value = true
        }
        // Lives as long as viewModelScope. When the user is logged out, minutes and the profile
        // error are cleared so the next account does not inherit them.
        viewModelScope.launch {
            Session.loggedIn.collect { loggedIn ->
                if (!loggedIn) {
                    _minutesRemaining.value = null
                    _meError.value = false
                }
            }
        }
        // Started once from init, so queue completions are tracked for the whole life of this
        // ViewModel.
        observeQueueCompletions()
    }

    /**
     * Ids of notes seen with a partial value during polling. When such a note turns Ready without
     * a partial, startPolling removes its id and reports a completed continuation, exactly once.
     */
    private val seenPartial = mutableSetOf<String>()

    /**
     * Swappable function references. beginUploadReview, scanForUnsentTakes, beginImport and
     * beginExtraction call through these rather than the top-level functions directly.
     */
    internal var durationReader: suspend (File) -> Double? = ::readAudioDurationSec
    /**
     * The copier receives the size, a progress callback and a cancel check. beginImport passes {
     * !isActive } so that cancelling importJob can stop the copy.
     */
    internal var copier: (Context, Uri, Long?, (Float) -> Unit, () -> Boolean) -> File = ::copyUriToCache
    internal var extractor: (Context, Uri, (Float) -> Unit, () -> Boolean) -> ExtractedAudio = ::extractAudio
    internal var reencoder: (Context, File, (Float) -> Unit, () -> Boolean) -> File? = ::reencodeMono

    /**
     * The first callback puts a recorded take back on the recovery list. The second stores the
     * take through storeTake, tagging it "record" or "upload" from review.recorded and passing the
     * chosen template and first-minutes limit.
     */
    private val reviewStore = UploadReviewStore(
        _state,
        viewModelScope,
        { review ->
            // A recorded take stays on offer for recovery.
            if (review.recorded) {
                // The recovery entry uses the same duration hint as the upload, and the start time
                // TakeStore keeps for that file.
                offerRecoverable(
                    RecoverableTake(review.file, wholeTakeSeconds(review), TakeStore.startedAt(review.file)),
                )
            }
        },
        { review, templateId, firstMinutes ->
            storeTake(
                review.file,
                uploadDurationHint(review.durationSec),
                if (review.recorded) "record" else "upload",
                templateId,
                review.isWholeVideo,
                firstMinutes,
            )
        },
    )

    // Cleared once the capture state moves on from the Idle it was stored for.
    private val _storedItemId = MutableStateFlow<String?>(null).also { stored ->
        viewModelScope.launch {
            // Collects _state for the life of viewModelScope, so this flow is cleaned up without
            // any explicit call.
            _state.collect(StoredItemIdCollector(stored))
        }
    }

    /**
     * The list of takes offered for recovery, deduplicated by file path in offerRecoverable.
     */
    private val _recoverable = MutableStateFlow<List<RecoverableTake>>(emptyList())
    val recoverable: StateFlow<List<RecoverableTake>> = _recoverable.asStateFlow()

    fun dismissVpnHint() {
        // snooze() both persists the new deadline and returns it, so the flow and the store stay
        // in step.
        vpnHintSnoozedUntil.value = vpnHintStore.snooze()
    }

    fun retireChannelCard() {
        // Persists first and then updates the flow, so the card stays retired even if the
        // ViewModel is recreated right after.
        channelCardStore.markDone()
        _channelCardDone.value = true
    }

    fun dismissUnfinishedCheckout(id: String) {
        // Hide it locally right away; the server call is best-effort.
        me.value?.let { profile.apply(it.copy(unfinishedCheckout = null)) }
        // runCatching swallows every failure, including a 401, so a failed dismissal only shows up
        // when a later profile load brings the checkout back.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.dismissUnfinishedCheckout(id) }
        }
    }

    private fun observeQueueCompletions() {
        viewModelScope.launch {
            // Seeded from the current value so the first collected emission (the same list) yields
            // no refresh. Only ids that disappear, or turn sent tails, later count.
            val prevIds = Ref.ObjectRef<Set<String>>()
            // Because of this seed, ids already in the queue at start never count as newly
            // completed.
            prevIds.element = UploadQueue.items.value.map { it.id }.toSet()
            val prevSent = Ref.ObjectRef<Set<String>>()
            // The tails already sent at start are recorded so that only items that turn into sent
            // tails later count.
            prevSent.element = UploadQueue.items.value.filter { it.isSentTail }.map { it.id }.toSet()
            // The observer gets both Ref holders and can replace their sets after each emission,
            // so every comparison is against the list just before.
            UploadQueue.items.collect(QueueCompletionObserver(prevIds, prevSent, this@CaptureViewModel))
        }
    }

    // ---------- Entitlements ----------

    /** Returns the in-flight refresh if one is still active, otherwise starts a new one. */
    fun refreshEntitlements(force: Boolean = false): Job {
        // Reads the field once, so the active check and the returned job refer to the same
        // instance.
        val inFlight = entitlementsJob
        if (inFlight != null && inFlight.isActive) return inFlight
        // The new job is stored through also before it is returned, so a call that comes right
        // after gets this job instead of starting another.
        return viewModelScope.launch {
            runRefreshEntitlements(force)
        }.also { entitlementsJob = it }
    }

    fun applyMe(profile: ApiClient.Me) {
        // The parameter is also called profile, so this.profile is needed to reach the
        // ProfileState field.
        this.profile.apply(profile)
        // Mirrors the remaining minutes into their own flow, which the init collector clears again
        // at logout.
        _minutesRemaining.value = profile.entitlements.remaining
        _meError.value = false
        // Every profile that gets applied refreshes the analytics person properties as well.
        syncPersonProps(profile)
    }

    /**
     * Person properties for analytics. Remaining minutes are bucketed via
     * PostHogAnalytics.bucket; signup_date/week are only set when createdAt is known.
     */
    private fun syncPersonProps(profile: ApiClient.Me) {
        // Always sets the plan and a bucketed remaining-minutes value using thresholds 0, 10, 60
        // and 300. The exact minute count is never sent.
        val props = mutableMapOf<String, Any>(
            "plan" to profile.entitlements.subStatus,
            "remaining_minutes_bucket" to PostHogAnalytics.bucket(profile.entitlements.remaining.toLong(), listOf(0L, 10L, 60L, 300L)),
        )
        // A createdAt of zero or less is taken as unknown, and both signup keys are then left out.
        if (profile.createdAt > 0L) {
            props["signup_date"] = tehranDate(profile.createdAt)
            props["signup_week"] = tehranWeekStart(profile.createdAt)
        }
        // When attribution is present, the ad id and the retargeted flag are always set; each
        // nullable network, campaign, ad group and creative key is added only when it has a value.
        profile.attribution?.let { attr ->
            props["adtrace_adid"] = attr.adid
            attr.acquisitionNetwork?.let { props["acquisition_network"] = it }
            attr.acquisitionCampaign?.let { props["acquisition_campaign"] = it }
            attr.currentNetwork?.let { props["current_network"] = it }
            attr.currentCampaign?.let { props["current_campaign"] = it }
            attr.currentAdgroup?.let { props["current_adgroup"] = it }
            attr.currentCreative?.let { props["current_creative"] = it }
            props["is_retargeted"] = attr.isRetargeted
        }
        // When resolve returns null, the test-account key is left out entirely rather than sent as
        // false.
        TestAccountFlag.resolve(profile.isTestAccount, TestAccountFlag.isEmulator())?.let { props["is_test_account"] = it }

        PostHogAnalytics.setPersonProps(props)
    }
    fun signOut() {
        // withContext suspends until the package-level cleanup finishes on IO, and only then does
        // Session.signOut() run on the launching dispatcher.
        viewModelScope.launch {
            // signOut runs on the IO dispatcher and finishes before Session.signOut is
            // called.
            withContext(Dispatchers.IO) {
                // The package-qualified name calls the top-level signOut function, which takes
                // this ViewModel, and not this member.
                ir.belrivel.notes.ui.capture.signOut(this@CaptureViewModel)
            }
            Session.signOut()
        }
    }

    // ---------- Helpers ----------

    internal fun reportApi(e: Throwable, op: String, noteId: String? = null) {
        // Logs locally and sends to Telemetry with the operation name and an optional note id.
        // Callers handle 401 before they get here.
        Log.w("CaptureViewModel", "$op failed", e)
        Telemetry.reportUnexpected(e, op, noteId)
    }

    /** Fetches notes unless a fetch is already running. */
    fun refreshNotes() {
        val inFlight = notesJob
        // A call made while a fetch is still running is dropped; it is not queued.
        if (inFlight != null && inFlight.isActive) return
        notesJob = viewModelScope.launch {
            fetchNotes()
        }
    }

    // ── List ───────────────────────────────────────────────────────────────

    /**
     * Load all server notes into the local cache and reconcile.
     * Errors are swallowed; a failed fetch leaves the local list as it is.
     */
    suspend fun fetchNotes() {
        try {
            // Taken before the request, so settleSentTails judges each tail against the moment the
            // fetch began and not when it ended.
            val sentAtMs = System.currentTimeMillis()
            // retryingRead retries the read under the "fetchNotes" label, and the list request
            // itself runs on IO.
            val serverNotes = retryingRead(getApplication(), "fetchNotes") {
                withContext(Dispatchers.IO) { ListNotesTask(this@CaptureViewModel).run() }
            }

            // The repository gets the full server list first. The queue reconciliation and the
            // tail cleanup below both work from that same list.
            NotesRepository.setAll(serverNotes)
            // Settle uncertain tail sends for the notes in this reconcile,
            // judged against the time the fetch started.
            UploadQueue.settleSentTails(getApplication(), serverNotes, sentAtMs)

            // Reconcile: drop local rows missing from the server list, off the
            // main thread.
            val serverIds = serverNotes.mapTo(HashSet()) { it.id }
            // Only the set of ids is handed over, so the cleanup does not need the note bodies.
            withContext(Dispatchers.IO) { DropDeletedTailsTask(this@CaptureViewModel, serverIds).run() }

            // Auto-poll while any note is processing.
            ensurePolling()
        } catch (e: ApiException) {
            // A 401 signs out and is not reported; any other API error goes to telemetry.
            if (e.httpStatus == 401) {
                // 401 → session expired; sign out.
                Session.signOut()
            } else {
                reportApi(e, "fetchNotes")
            }
        } catch (_: Exception) {
            // Offline / unparsable response: keep whatever is in the local cache.
        } finally {
            // Always flip firstLoadDone so the UI never stays in a hollow loading state.
            _firstLoadDone.value = true
        }
    }

    // ── Search ─────────────────────────────────────────────────────────────

    /**
     * Searches notes off the main thread and publishes the results to
     * [searchResults]. A new search cancels the previous one.
     */
    fun searchNotes(q: String) {
        // Cancelling first means a slow earlier query cannot overwrite the newer results.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            try {
                // The assignment happens only if this job is still active when withContext
                // returns, so a cancelled search never publishes.
                _searchResults.value = withContext(Dispatchers.IO) { fetchSearchResults(this@CaptureViewModel, q) }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "searchNotes")
            } catch (_: Exception) {
                /* offline — leave previous results */
            }
        }
    }

    fun clearSearch() {
        // Cancelling before clearing stops a search still in flight from filling the results again
        // after they were cleared.
        searchJob?.cancel()
        _searchResults.value = null
    }

    // ── Detail ─────────────────────────────────────────────────────────────

    fun fetchNoteDetail(id: String) {
        // Cancels any earlier detail load, including one for a different note.
        noteDetailJob?.cancel()
        noteDetailJob = viewModelScope.launch {
            try {
                // The start time is used for settleSentTails below, the same way as in fetchNotes.
                val sentAtMs = System.currentTimeMillis()
                val note = withContext(Dispatchers.IO) { FetchNoteTask(this@CaptureViewModel, id).run() }
                NotesRepository.upsert(note)
                // Settle this note's tail send against the time the fetch started.
                UploadQueue.settleSentTails(getApplication(), listOf(note), sentAtMs)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "fetchNoteDetail", id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportApi(e, "fetchNoteDetail", id)
            }
        }
    }

    /**
     * Asks the server to generate the Jozve answer for a note, then refreshes
     * the note's detail.
     *
     * [onError] fires when the request fails (other than with 401) so the
     * caller can reset its pending state.
     */
    fun generateJozve(id: String, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                // Only the request is made here; the new answer state arrives through the detail
                // fetch that follows.
                withContext(Dispatchers.IO) { GenerateJozveTask(this@CaptureViewModel, id).run() }
                // Refresh detail so the new answer state arrives.
                fetchNoteDetail(id)
            } catch (e: ApiException) {
                // A 401 signs out without calling onError, so the caller's pending state is left
                // as it was.
                if (e.httpStatus == 401) {
                    Session.signOut()
                } else {
                    reportApi(e, "generateJozve", id)
                    onError()
                }
            } catch (e: Exception) {
                reportApi(e, "generateJozve", id)
                onError()
            }
        }
    }

    // ── Auto-poll ──────────────────────────────────────────────────────────

    internal fun ensurePolling() {
        // Starts a loop only when some note is in progress and no loop is already active, so
        // repeated calls never stack up loops.
        if (notes.value.any { it.status.inProgress }) {
            if (pollJob?.isActive != true) startPolling()
        }
    }

    /**
     * Polls the server every 3 seconds while any note is in progress, and
     * reports and announces each note that finishes.
     */
    private fun startPolling() {
        // The loop uses the Application captured here for network checks, reads, queue settling
        // and notifications.
        val app = getApplication<Application>()
        pollJob = viewModelScope.launch {
            while (true) {
                // The delay comes first, so the first request is sent 3 seconds after the loop
                // starts.
                delay(3_000)
                // Snapshot of the ids in progress before this cycle's fetch. A note counts as
                // completed only when it is in this set and no longer in progress afterwards, so
                // each finish is reported once. Example: A and B are processing, the poll returns
                // A as Ready, so only A is announced and the next snapshot contains only B.
                val inProgress = NotesRepository.notes.value
                    .filter { it.status.inProgress }
                    .map { it.id }
                    .toSet()
                // Records partial notes before the refresh, so a note that loses its partial value
                // in this same cycle is still known to have been partial.
                NotesRepository.notes.value.forEach { note ->
                    if (note.partial != null) seenPartial.add(note.id)
                }
                // While offline the fetch is skipped, but completions are still checked, because
                // other calls such as fetchNoteDetail may have updated the repository in the
                // meantime.
                if (NetworkInfo.isOnline(app)) {
                    try {
                        // Taken before the read, so settleSentTails judges tails against the start
                        // of this poll.
                        val pollStart = System.currentTimeMillis()
                        val fresh = retryingRead(app, "poll listNotes") { pollNotes(this@CaptureViewModel) }
                        NotesRepository.setAll(fresh)
                        UploadQueue.settleSentTails(app, fresh, pollStart)
                    } catch (e: ApiException) {
                        if (e.httpStatus == 401) Session.signOut() else reportApi(e, "poll listNotes")
                    } catch (_: Exception) {
                        // keep polling, try again next cycle
                    }
                }
                // Notes that were in progress before this cycle and have now finished.
                val completed = NotesRepository.notes.value
                    .filter { it.id in inProgress && !it.status.inProgress }
                // Each completed note is reported to analytics according to its final status, then
                // announced if the notifier has a heading for that status.
                completed.forEach { note ->
                    // Bucketed values only — never note text.
                    when (note.status) {
                        NoteStatus.Ready -> {
                            // Clamped so a note with a speaker count of zero is reported as one
                            // speaker.
                            val speakers = note.speakerCount.coerceAtLeast(1)
                            // The wait is taken from the note's timestamps in milliseconds, turned
                            // into whole seconds and clamped at zero. Example: createdAt 1_000_000
                            // and updatedAt 1_095_500 give 95 seconds, which is then bucketed with
                            // thresholds 30, 120, 300 and 900.
                            val waitSecBucket = PostHogAnalytics.bucket(
                                ((note.updatedAt - note.createdAt) / 1000).coerceAtLeast(0L),
                                listOf(30L, 120L, 300L, 900L),
                            )
                            AppMetricaAnalytics.transcriptionReady(
                                speakers,
                                waitSecBucket,
                            )
                            // The same transition, reported to PostHog.
                            PostHogAnalytics.noteReady(
                                true,
                                speakers,
                                PostHogAnalytics.bucket(
                                    note.text.length.toLong(), listOf(200L, 1_000L, 5_000L, 20_000L),
                                ),
                                PostHogAnalytics.bucket(
                                    ((note.updatedAt - note.createdAt) / 1000).coerceAtLeast(0L),
                                    listOf(30L, 120L, 300L, 900L),
                                ),
                            )
                            // A note that is still partial reports its covered and total numbers.
                            // A note that was partial earlier and is now whole reports a completed
                            // continuation.
                            val partial = note.partial
                            if (partial != null) {
                                val np = partialNumbers(partial)
                                PostHogAnalytics.partialNoteReady(np.covered, np.total, copyVariant(me.value))
                            } else if (seenPartial.remove(note.id)) {
                                PostHogAnalytics.partialContinueCompleted()
                            }
                        }
                        NoteStatus.Empty -> PostHogAnalytics.noteEmptyNoSpeech()
                        NoteStatus.Failed -> PostHogAnalytics.noteFailed("stt_error")
                        else -> {}
                    }
                    // Statuses without a heading produce neither a notification nor a completion
                    // event.
                    if (NoteNotifier.headingFor(note.status) == null) return@forEach
                    // When the app is in the foreground the screen gets a completion event instead
                    // of a system notification.
                    if (AppForeground.isForeground) {
                        // In the foreground, skip the system notification
                        // and emit a completion for the screen instead.
                        _noteCompletions.tryEmit(
                            NoteCompletion(note.id, note.title, note.status),
                        )
                    } else {
                        NoteNotifier.post(app, note.id, note.title, note.status)
                    }
                }
                // Once nothing is in progress the loop clears pollJob and ends, so a later
                // ensurePolling can start a fresh loop.
                if (NotesRepository.notes.value.none { it.status.inProgress }) {
                    pollJob = null
                    return@launch
                }
            }
        }
    }

    /**
     * Rename a note on the server and store the returned note. When the
     * trimmed title equals the current one, only [onDone] is called.
     * [onError] is called if the request fails.
     */
    fun renameNote(
        id: String,
        title: String,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        // A note missing from the cache is always sent, because it cannot be compared.
        val before = NotesRepository.notes.value.find { it.id == id }
        // The trimmed input is compared with the stored title. Example: "  Draft " against a
        // stored "Draft" counts as no change, so no request is made and only onDone runs.
        if (before != null && title.trim() == before.title) {
            // Nothing actually changed — don't fire a server round-trip
            // (and don't count an edit) for a no-op rename.
            onDone()
            return
        }
        // Counted before the request, so a rename that fails is still counted as an edit.
        PostHogAnalytics.noteEdited("title")
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    RenameNoteCall(this@CaptureViewModel, id, title)()
                }
                NotesRepository.upsert(updated)
                onDone()
            } catch (e: ApiException) {
                // A 401 signs out and skips both callbacks; any other failure runs onError and
                // then onDone, so the caller's busy state always ends.
                if (e.httpStatus == 401) {
                    Session.signOut()
                } else {
                    reportApi(e, "renameNote", id)
                    onError()
                    onDone()
                }
            } catch (e: Exception) {
                reportApi(e, "renameNote", id)
                onError()
                onDone()
            }
        }
    }

    /**
     * Update a note's text (and optionally its title) on the server and
     * store the returned note. A [newTitle] of null leaves the title
     * untouched. Calls [onError] if the request fails.
     */
    fun updateNoteText(
        id: String,
        newText: String,
        newTitle: String? = null,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        val before = NotesRepository.notes.value.find { it.id == id }
        // Each edited field is counted only if it actually changed.
        if (newTitle != null && before != null && newTitle.trim() != before.title) {
            PostHogAnalytics.noteEdited("title")
        }
        if (before != null && newText.trim() != before.text) {
            PostHogAnalytics.noteEdited("text")
        }
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    // A title that is blank after trimming is sent as null, just like an omitted
                    // title, so it cannot blank out the existing title. The text is always sent
                    // trimmed.
                    api.updateNote(id, newTitle?.trim()?.takeIf { it.isNotEmpty() }, newText.trim())
                }
                NotesRepository.upsert(updated)
                onDone()
            } catch (e: ApiException) {
                // Here a 401 also falls through to onError and onDone after signing out, unlike
                // most methods in this class.
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "updateNoteText", id)
                onError()
                onDone()
            } catch (e: Exception) {
                reportApi(e, "updateNoteText", id)
                onError()
                onDone()
            }
        }
    }

    /**
     * Save a note's markdown body: updates the local copy first, then syncs
     * to the server. Restores the previous note and calls [onError] if the
     * request fails.
     */
    fun updateNoteBody(
        id: String,
        bodyMd: String,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        // Counted on every call, without checking whether the body actually changed.
        PostHogAnalytics.noteEdited("body")
        viewModelScope.launch {
            // The previous note is captured inside the coroutine, just before the optimistic
            // write, and is used for the rollback below.
            val before = NotesRepository.notes.value.find { it.id == id }
            if (before != null) {
                // Optimistic write, so the edited body shows at once; the server's note replaces
                // it on success.
                NotesRepository.upsert(before.copy(bodyMd = bodyMd))
            }
            try {
                val updated = withContext(Dispatchers.IO) {
                    UpdateNoteBodyCoroutine(this@CaptureViewModel, id, bodyMd).run()
                }
                NotesRepository.upsert(updated)
                onDone()
            } catch (e: ApiException) {
                // Restores the captured note before handling the error, so a failed save never
                // leaves the unsaved body in the cache.
                if (before != null) NotesRepository.upsert(before)
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "updateNoteBody", id)
                onError()
                onDone()
            } catch (e: Exception) {
                if (before != null) NotesRepository.upsert(before)
                reportApi(e, "updateNoteBody", id)
                onError()
                onDone()
            }
        }
    }

    /**
     * Save a corrected transcript to the server and update the local
     * store. [useCleaned] picks whether [text] replaces the cleaned or the
     * raw variant. Calls [onError] if the request fails.
     */
    fun correctNoteTranscript(
        id: String,
        text: String,
        useCleaned: Boolean,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        PostHogAnalytics.noteEdited("transcript")
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    // Only one variant is sent per call: the cleaned text when useCleaned is true,
                    // the raw text otherwise.
                    if (useCleaned) {
                        api.updateNote(id, cleanedText = text)
                    } else {
                        api.updateNote(id, text = text)
                    }
                }
                NotesRepository.upsert(updated)
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "correctNoteTranscript", id)
                onError()
                onDone()
            } catch (e: Exception) {
                reportApi(e, "correctNoteTranscript", id)
                onError()
                onDone()
            }
        }
    }

    /**
     * Ask the server to regenerate a note and store the returned note.
     * Calls [onError] if the request fails.
     */
    fun regenerateNote(
        id: String,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        PostHogAnalytics.noteRegenerateAccepted()
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    // Both calls run in one IO block: the first triggers regeneration, and the
                    // second loads the note that is then upserted. A failure in either one goes to
                    // the same catch.
                    RegenerateNoteCall(this@CaptureViewModel, id)()
                    RegenerateNoteFetch(this@CaptureViewModel, id)()
                }
                NotesRepository.upsert(updated)
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "regenerateNote", id)
                onError()
                onDone()
            } catch (e: Exception) {
                reportApi(e, "regenerateNote", id)
                onError()
                onDone()
            }
        }
    }

    /**
     * Replace a note's tag list on the server, then refresh the tag
     * suggestions so a newly created tag shows up in later pickers.
     * A 401 signs out without calling [onError].
     */
    fun updateNoteTags(
        id: String,
        tags: List<String>,
        onError: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val updated = withContext(Dispatchers.IO) {
                    // Sends the complete tag list, which replaces the note's tags; it does not add
                    // to them.
                    updateNoteTagsRequest(id, tags)
                }
                NotesRepository.upsert(updated)
                // Reloads suggestions so that a tag created by this edit appears in later pickers.
                refreshTagSuggestions()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "updateNoteTags", id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "updateNoteTags", id)
                onError()
            }
        }
    }

    fun renameSpeaker(id: String, names: Map<String, String>, onError: () -> Unit) {
        PostHogAnalytics.speakerRenamed()
        viewModelScope.launch {
            try {
                // The whole name map is sent in one update, and the returned note replaces the
                // cached one.
                val note = withContext(Dispatchers.IO) { api.updateNote(id, speakerNames = names) }
                NotesRepository.upsert(note)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "renameSpeaker", noteId = id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "renameSpeaker", noteId = id)
                onError()
            }
        }
    }

    fun updateNoteSegment(id: String, index: Int, text: String, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                // Edits one transcript segment by index; the server's full note replaces the
                // cached copy.
                val note = withContext(Dispatchers.IO) { api.updateNoteSegment(id, index, text) }
                NotesRepository.upsert(note)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "updateNoteSegment", noteId = id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "updateNoteSegment", noteId = id)
                onError()
            }
        }
    }

    // ── Templates ──────────────────────────────────────────────────

    fun refreshTemplates() {
        viewModelScope.launch {
            // Raised before the flag is set, and lowered in finally, so every path that enters
            // also leaves.
            templateLoadsInFlight++
            _templatesLoading.value = true
            try {
                val data = withContext(Dispatchers.IO) { api.listTemplates() }
                // All four template values come from the same response, so the list, the presets
                // and both ids stay consistent with each other.
                _templates.value = data.templates
                _blockPresets.value = data.blockPresets
                _defaultTemplateId.value = data.defaultTemplateId
                _preferredTemplateId.value = data.preferredTemplateId
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut()
                else reportApi(e, "refreshTemplates")
            } catch (e: Exception) {
                reportApi(e, "refreshTemplates")
            } finally {
                templateLoadsInFlight--
                if (templateLoadsInFlight == 0) _templatesLoading.value = false
            }
        }
    }

    /** Creates a template and, on success, refreshes the templates. */
    fun createTemplate(body: TemplateSaveBody, onDone: (ApiClient.Template) -> Unit = {}, onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val created = withContext(Dispatchers.IO) { api.createTemplate(body) }
                // refreshTemplates launches its own coroutine and returns at once, so onDone can
                // run before the reloaded list arrives.
                refreshTemplates()
                onDone(created)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "createTemplate")
                // API errors pass the server's display message to onError; any other failure
                // passes null.
                onError(e.displayMessage)
            } catch (e: Exception) {
                reportApi(e, "createTemplate"); onError(null)
            }
        }
    }

    /**
     * Update the template [id] with [body], then refresh the template list.
     * A 401 signs the user out; otherwise [onError] receives the server's
     * message for API errors, or null for any other failure.
     */
    fun updateTemplate(
        id: String,
        body: TemplateSaveBody,
        onDone: () -> Unit,
        onError: (String?) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                // The list is refreshed only after the update succeeds; a failed update leaves the
                // list untouched.
                withContext(Dispatchers.IO) { updateTemplateRequest(id, body) }
                refreshTemplates()
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "updateTemplate", id)
                onError(e.displayMessage)
            } catch (e: Exception) { reportApi(e, "updateTemplate", id); onError(null) }
        }
    }

    /**
     * Persist a composed template. Refreshes the list, then calls [onDone]
     * with the id of the saved template. A 401 signs the user out; any
     * other failure runs [onError].
     */
    fun saveComposedTemplate(
        edited: Boolean,
        pickedId: String?,
        body: TemplateSaveBody,
        onDone: (String) -> Unit,
        onError: () -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) {
                    // edited and pickedId are passed to SaveComposedTemplateCall, and the saved
                    // template it returns supplies the id given to onDone.
                    SaveComposedTemplateCall(edited, pickedId, this@CaptureViewModel, body)()
                }
                refreshTemplates()
                onDone(saved.id)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "saveComposedTemplate", pickedId); onError()
            } catch (e: Exception) { reportApi(e, "saveComposedTemplate", pickedId); onError() }
        }
    }

    /** Delete a saved template, then refresh the list. */
    fun deleteTemplate(id: String, onDone: () -> Unit = {}, onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            try {
                // The list refresh runs only after the delete went through.
                withContext(Dispatchers.IO) { DeleteTemplateTask(this@CaptureViewModel, id).run() }
                refreshTemplates()
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "deleteTemplate", id)
                onError(e.displayMessage)
            } catch (e: Exception) { reportApi(e, "deleteTemplate", id); onError(null) }
        }
    }

    /** Switch the note [id] to the template [templateId]. */
    fun switchNoteTemplate(
        id: String,
        templateId: String,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                // No note or list is refreshed here; the caller decides what to reload after
                // onDone.
                withContext(Dispatchers.IO) { updateNoteTemplate(this@CaptureViewModel, id, templateId) }
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "switchNoteTemplate", id)
                onError()
            } catch (e: Exception) { reportApi(e, "switchNoteTemplate", id); onError() }
        }
    }

    /** Fetch the user's collections into the collection list. */
    fun refreshCollections() {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { listCollectionsNow() }
                // The whole list is replaced. On failure the previous list stays.
                _collections.value = list
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut()
                else reportApi(e, "refreshCollections")
            } catch (e: Exception) { reportApi(e, "refreshCollections") }
        }
    }

    /** Clear the open collection, then load collection [id] into it.
     *  A 401 signs the user out; any other failure runs [onError]. */
    fun fetchCollection(id: String, onError: () -> Unit = {}) {
        // Cleared at once, so the detail screen does not show the last collection while the new
        // one loads.
        _openCollection.value = null
        viewModelScope.launch {
            try {
                val detail = withContext(Dispatchers.IO) { FetchCollectionTask(this@CaptureViewModel, id).run() }
                _openCollection.value = detail
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "fetchCollection", id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "fetchCollection", id)
                onError()
            }
        }
    }

    fun refreshOpenCollection(id: String) {
        viewModelScope.launch {
            try {
                val c =
                    withContext(Dispatchers.IO) {
                        // Fetched without clearing first, so the current snapshot stays on screen
                        // while it reloads.
                        api.getCollection(id)
                    }
                // Only replace the open collection if the user has not switched to another one meanwhile.
                if (_openCollection.value?.id == id) {
                    _openCollection.value = c
                }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "refreshOpenCollection", id)
            } catch (e: Exception) {
                reportApi(e, "refreshOpenCollection", id)
            }
        }
    }

    /** Adds a note to a collection and updates the open collection if it is the same one. */
    fun addNoteToCollection(
        collectionId: String,
        noteId: String,
        onError: () -> Unit = {},
        onDone: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val c =
                    withContext(Dispatchers.IO) {
                        // Sends a one-element list through the same endpoint addNotesToCollection
                        // uses.
                        api.addNotesToCollection(collectionId, listOf(noteId))
                    }
                // The server's returned collection is shown only when it is the one open; the list
                // refresh below covers the overview either way.
                if (_openCollection.value?.id == collectionId) {
                    _openCollection.value = c
                }
                refreshCollections()
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "addNoteToCollection", collectionId)
                onError()
            } catch (e: Exception) {
                reportApi(e, "addNoteToCollection", collectionId)
                onError()
            }
        }
    }

    fun createCollection(
        title: String,
        intro: String?,
        onDone: (ApiClient.Collection) -> Unit,
        onError: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val c =
                    withContext(Dispatchers.IO) {
                        // A title or intro that is blank after trimming is sent as null. Example:
                        // a title of "   " goes out as null, and an intro of null stays null.
                        api.createCollection(
                            title = title.trim().ifBlank { null },
                            intro = intro?.trim()?.ifBlank { null },
                        )
                    }
                refreshCollections()
                onDone(c)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "createCollection")
                onError()
            } catch (e: Exception) {
                reportApi(e, "createCollection")
                onError()
            }
        }
    }

    fun updateCollection(
        id: String,
        title: String,
        intro: String?,
        onError: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val c =
                    withContext(Dispatchers.IO) {
                        // The title is trimmed but never turned into null; the intro becomes null
                        // when it is empty after trimming. Example: an intro of " \n " is sent as
                        // null.
                        api.updateCollection(
                            id,
                            title = title.trim(),
                            intro = intro?.trim()?.ifEmpty { null },
                        )
                    }
                if (_openCollection.value?.id == id) {
                    _openCollection.value = c
                }
                refreshCollections()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "updateCollection", id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "updateCollection", id)
                onError()
            }
        }
    }

    fun deleteCollection(
        id: String,
        onDone: () -> Unit = {},
        onError: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.deleteCollection(id)
                }
                // Closes the detail only when it shows the deleted collection.
                if (_openCollection.value?.id == id) _openCollection.value = null
                refreshCollections()
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "deleteCollection", id)
                onError()
            } catch (e: Exception) {
                reportApi(e, "deleteCollection", id)
                onError()
            }
        }
    }

    /** Removes [noteId] from a collection, reloads the open snapshot when it is that collection,
     * and refreshes the collection list. A 401 signs the user out. */
    fun removeNoteFromCollection(collectionId: String, noteId: String, onError: () -> Unit = {}) {
            viewModelScope.launch {
                try {
                    withContext(Dispatchers.IO) { RemoveNoteFromCollectionCall(this@CaptureViewModel, collectionId, noteId)()}
                    // A fresh snapshot is loaded only when the changed collection is the one open.
                    val current: ApiClient.Collection? = _openCollection.value
                    if (current?.id == collectionId) {
                        // The fetched snapshot replaces the open collection as it is, even when it
                        // is null.
                        val updatedCollection: ApiClient.Collection? = withContext(Dispatchers.IO) { RemoveNoteCollectionFetch(this@CaptureViewModel, collectionId)() }
                        _openCollection.value =updatedCollection
                    }
                    refreshCollections()
                }
                catch (e: ApiException) {
                    if (e.httpStatus == 401) { Session.signOut(); return@launch }
                    reportApi(e, "removeNoteFromCollection", collectionId)
                    onError()
                }
                catch (e: Exception) {
                    reportApi(e, "removeNoteFromCollection", collectionId)
                    onError()
                }
            }
        }

    fun addNotesToCollection(collectionId: String, noteIds: List<String>, onDone: (ApiClient.Collection) -> Unit = {}, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                // The server's returned collection drives both the open snapshot and the onDone
                // callback.
                val updated: ApiClient.Collection = withContext(Dispatchers.IO) { AddNotesToCollectionUpdate(this@CaptureViewModel, collectionId, noteIds)() }
                val current: ApiClient.Collection? = _openCollection.value
                if (current?.id == collectionId) _openCollection.value = updated
                refreshCollections()
                onDone(updated)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "addNotesToCollection", collectionId)
                onError()
            } catch (e: Exception) {
                reportApi(e, "addNotesToCollection", collectionId)
                onError()
            }
        }
    }

    fun moveNoteToCollection(fromId: String, toId: String, noteId: String, onResult: (MoveResult) -> Unit) {
        viewModelScope.launch {

            // MoveNoteTask reports its outcome as a MoveResult value instead of throwing, so
            // errors are read from the result below.
            val result = withContext<MoveResult>(Dispatchers.IO) { MoveNoteTask(this@CaptureViewModel, toId, noteId, fromId).run() }
            // Failed and AddedNotRemoved both carry an error; Moved has none.
            val cause = when (result) {
                is MoveResult.Failed -> result.error
                is MoveResult.AddedNotRemoved -> result.error
                MoveResult.Moved -> null
            }
            if (cause != null) {
                // A 401 in either step signs out and returns without calling onResult.
                if (cause is ApiException && cause.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(cause, "moveNoteToCollection", noteId)
            }
            // Refreshes run whenever the note reached the target, which includes the
            // AddedNotRemoved case where it still sits in the source.
            if (result !is MoveResult.Failed) {
                val currentFrom: ApiClient.Collection? = _openCollection.value
                // Reloads the source collection when it is open, so the moved note's new place
                // shows up there.
                if (currentFrom?.id == fromId) {refreshOpenCollection(fromId)}
                refreshCollections()
            }
            onResult(result)

        }
    }



    // === Publishing ===

    /** Publishes a collection, optionally under [publisherName], reloads its snapshot into the
     * open collection and hands the publish result to [onDone]. */
    fun publishCollection(
        id: String,
        publisherName: String?,
        onDone: (Published) -> Unit,
        onError: (message: String?) -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                // Publishing and reloading run one after the other, and a failure in either one
                // goes to onError without calling onDone.
                val published: Published = withContext(Dispatchers.IO) { publishCollectionPub(id, publisherName)}
                val refreshed: ApiClient.Collection? = withContext(Dispatchers.IO) { getCollectionUpdated(id) }
                // The open collection is set to the refreshed snapshot whatever collection was
                // open before.
                _openCollection.value = refreshed
                onDone(published)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "publishCollection", id)
                onError(e.displayMessage)
            } catch (e: Exception) {
                reportApi(e, "publishCollection", id)
                onError(null)
            }
        }
    }

    /**
     * True between setAppendTarget with an id and the moment the target is consumed or cleared.
     */
    val isAppendCapture: Boolean get() = appendTargetNoteId != null

    fun refreshTagSuggestions() {
        viewModelScope.launch {
            try {
                // The whole suggestion list is replaced. On failure the previous suggestions stay.
                _tagSuggestions.value = withContext(Dispatchers.IO) { listTagsNow() }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "refreshTagSuggestions")
            } catch (e: Exception) {
                reportApi(e, "refreshTagSuggestions")
            }
        }
    }

    fun refreshTagUsage() {
        viewModelScope.launch {
            try {
                // Once loaded it is never reset to null here, so a later failure keeps the last
                // usage shown.
                _tagUsage.value = withContext(Dispatchers.IO) { tagUsageNow() }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "refreshTagUsage")
            } catch (e: Exception) {
                reportApi(e, "refreshTagUsage")
            }
        }
    }

    fun renameTag(from: String, to: String, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                // After the rename goes through, afterTagChange reloads every view of tags and
                // tagged items.
                withContext(Dispatchers.IO) { RenameTagCall(this@CaptureViewModel, from, to)() }
                afterTagChange()
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "renameTag"); onError()
            } catch (e: Exception) {
                reportApi(e, "renameTag"); onError()
            }
        }
    }

    fun deleteTag(name: String, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                // A successful delete goes through the same refresh path as a rename.
                withContext(Dispatchers.IO) { deleteTagRemote(name) }
                afterTagChange()
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "deleteTag"); onError()
            } catch (e: Exception) {
                reportApi(e, "deleteTag"); onError()
            }
        }
    }

    /** Refreshes all tag-derived state after a tag was renamed or deleted. */
    private fun afterTagChange() {
        // These four refreshes each launch their own coroutine and are not awaited.
        refreshTagUsage()
        refreshTagSuggestions()
        refreshTaskTags()
        refreshTasks()
        // The new reload takes over from any one still running.
        val previous = notesJob
        // The new job is stored at once, so refreshNotes sees it active and skips while this
        // reload runs.
        notesJob = viewModelScope.launch {
            // Cancelled from inside the new coroutine; the old job is also handed to
            // AfterTagChange.
            previous?.cancel()
            AfterTagChange(previous, this@CaptureViewModel)()
        }
    }

    fun unpublishCollection(id: String, onDone: () -> Unit, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                // The unpublish call and the snapshot reload run one after the other; the snapshot
                // replaces the open collection without checking its id.
                withContext(Dispatchers.IO) { UnpublishCollectionCoroutine(this@CaptureViewModel, id).run() }
                _openCollection.value = withContext(Dispatchers.IO) { GetCollectionCoroutine(this@CaptureViewModel, id).run() }
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "unpublishCollection", noteId = id); onError()
            } catch (e: Exception) {
                reportApi(e, "unpublishCollection", noteId = id); onError()
            }
        }
    }

    /**
     * These private wrappers hold the server calls used by the task methods below; each one runs
     * inside withContext(Dispatchers.IO) at its call site.
     */
    private suspend fun loadTaskList() = RefreshTasksListCall(this)()

    private suspend fun loadTaskTags() = listTaskTagsNow()

    private suspend fun applyToggle(id: String, done: Boolean) =
        UpdatedTaskCoroutine(this, id, done).run()

    private suspend fun applyTextUpdate(id: String, text: String) =
        updateTaskTextRequest(id, text)

    private suspend fun applyTagsUpdate(id: String, tags: List<String>) =
        updateTaskTagsRequest(id, tags)

    fun refreshTasks() {
        viewModelScope.launch {
            try {
                val list = withContext(Dispatchers.IO) { loadTaskList() }
                // The whole task cache is replaced by the server list.
                TasksRepository.setAll(list)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "refreshTasks")
            } catch (e: Exception) {
                reportApi(e, "refreshTasks")
            }
        }
    }

    fun refreshTaskTags() {
        viewModelScope.launch {
            try {
                // Task tags are kept apart from the note tag suggestions.
                _taskTags.value = withContext(Dispatchers.IO) { loadTaskTags() }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) Session.signOut() else reportApi(e, "refreshTaskTags")
            } catch (e: Exception) {
                reportApi(e, "refreshTaskTags")
            }
        }
    }

    fun toggleTask(id: String, done: Boolean, onError: () -> Unit = {}) {
        // An id missing from the cache makes the call a no-op: no analytics, no request, no
        // onError.
        val before = TasksRepository.find(id) ?: return
        PostHogAnalytics.taskToggled(done)
        // Optimistic flip, so the checkbox updates at once.
        TasksRepository.upsert(before.copy(done = done))
        viewModelScope.launch {
            try {
                val task = withContext(Dispatchers.IO) { applyToggle(id, done) }
                TasksRepository.upsert(task)
            } catch (e: ApiException) {
                // On 401 the optimistic value is left in place and only the sign-out happens.
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "toggleTask")
                // Any other failure puts back the snapshot taken before the flip.
                TasksRepository.upsert(before)
                onError()
            } catch (e: Exception) {
                reportApi(e, "toggleTask")
                TasksRepository.upsert(before)
                onError()
            }
        }
    }

    fun updateTaskText(id: String, text: String, onError: () -> Unit = {}) {
        // Blank text is ignored silently, without a request and without onError.
        if (text.isBlank()) return
        viewModelScope.launch {
            try {
                val task = withContext(Dispatchers.IO) { applyTextUpdate(id, text) }
                TasksRepository.upsert(task)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "updateTaskText")
                onError()
            } catch (e: Exception) {
                reportApi(e, "updateTaskText")
                onError()
            }
        }
    }

    fun updateTaskTags(id: String, tags: List<String>, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val task = withContext(Dispatchers.IO) { applyTagsUpdate(id, tags) }
                TasksRepository.upsert(task)
                // Task tag edits also reload the note tag suggestions.
                refreshTagSuggestions()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "updateTaskTags")
                onError()
            } catch (e: Exception) {
                reportApi(e, "updateTaskTags")
                onError()
            }
        }
    }

    fun deleteTask(id: String, onError: () -> Unit) {
        // Optimistic removal; the task is restored if the remote delete fails.
        val snapshot = TasksRepository.find(id) ?: return
        TasksRepository.removeId(id)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { deleteTaskRemote(id) }
            } catch (e: ApiException) {
                // A 401 signs out without restoring the task.
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "deleteTask")
                // Any other failure puts the removed task back.
                TasksRepository.upsert(snapshot)
                onError()
            } catch (e: Exception) {
                reportApi(e, "deleteTask")
                TasksRepository.upsert(snapshot)
                onError()
            }
        }
    }

    // Create a share for the note and hand it to onDone; failures are reported and routed to onError.
    fun createShare(id: String, onDone: (NoteShare) -> Unit, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val share = withContext(Dispatchers.IO) { requestNoteShare(id) }
                // fetchNoteDetail only launches the reload, so onDone gets the share before the
                // note's detail is refreshed.
                fetchNoteDetail(id)
                onDone(share)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "createShare", id)
                onError()
            } catch (e: Exception) { reportApi(e, "createShare", id); onError() }
        }
    }

    // Revoke the note's share.
    fun revokeShare(id: String, onDone: () -> Unit = {}, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The detail is reloaded only after the revoke succeeded.
                    RevokeShareCall(this@CaptureViewModel, id)()
                }
                fetchNoteDetail(id)
                onDone()
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "revokeShare", id); onError()
            } catch (e: Exception) { reportApi(e, "revokeShare", id); onError() }
        }
    }

    // Publish the note under the given publisher name; the detail is refreshed on success.
    fun publishNote(id: String, publisherName: String?, onDone: (Published) -> Unit, onError: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                val published = withContext(Dispatchers.IO) {
                    publishNotePub(id, publisherName)
                }
                // The detail reload is launched and onDone runs right away with the publish
                // result.
                fetchNoteDetail(id)
                onDone(published)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "publishNote", id); onError()
            } catch (e: Exception) { reportApi(e, "publishNote", id); onError() }
        }
    }

    // Rename a note's public slug. Not optimistic: onDone receives the URL returned by the server.
    // API errors pass the server's display message to onError; other failures pass null.
    fun renameNoteSlug(id: String, base: String, onDone: (String) -> Unit, onError: (String?) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val slug = withContext(Dispatchers.IO) {
                    RenameNoteSlugLink(this@CaptureViewModel, id, base)()
                }
                fetchNoteDetail(id)
                // onDone gets the URL the server returned, not one built from base.
                onDone(slug.url)
            } catch (e: ApiException) {
                if (e.httpStatus == 401) { Session.signOut(); return@launch }
                reportApi(e, "renameNoteSlug", id)
                onError(e.displayMessage)
            } catch (e: Exception) { reportApi(e, "renameNoteSlug", id); onError(null) }
        }
    }

    fun unpublishNote(
        id: String,
        onDone: () -> Unit = {},
        onError: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { UnpublishNoteCoroutine(this@CaptureViewModel, id).run() }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "unpublishNote", noteId = id)
                onError()
                // Each failure path returns here, so the detail reload and onDone run only after a
                // successful unpublish.
                return@launch
            } catch (e: Exception) {
                reportApi(e, "unpublishNote", noteId = id)
                onError()
                return@launch
            }
            // Refresh the detail after unpublishing.
            fetchNoteDetail(id)
            onDone()
        }
    }

    // ---------------------------------------------------------------------------
    // Tasks
    // ---------------------------------------------------------------------------

    fun createTask(text: String, onDone: () -> Unit = {}) {
        // Blank input finishes at once through onDone, with no request.
        if (text.isBlank()) {
            onDone()
            return
        }
        viewModelScope.launch {
            try {
                val task = withContext(Dispatchers.IO) { requestTask(text) }
                TasksRepository.upsert(task)
            } catch (e: ApiException) {
                when {
                    e.httpStatus == 401 -> Session.signOut()
                    else -> reportApi(e, "createTask")
                }
            } catch (e: Exception) {
                reportApi(e, "createTask")
            }
            // onDone runs after every attempt: success, failure and a 401 sign-out alike, because
            // this method has no error callback.
            onDone()
        }
    }

    // ---------------------------------------------------------------------------
    // Retry transcription (failed) / Delete
    // ---------------------------------------------------------------------------

    /**
     * Re-run transcription on the server for a failed note.
     *
     * On success: invokes [onSuccess] and refreshes the note detail.
     */
    fun retryTranscription(
        id: String,
        onError: (String) -> Unit = {},
        onSuccess: () -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { RetryTranscriptionCall(this@CaptureViewModel, id)() }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                // Picks a user-facing message by server error code: one for "audio_gone", one for
                // "not_failed", and a general one for any other code; that general message is also
                // used for non-API failures.
                val msg = when (e.code) {
                    "audio_gone" -> "\u0646\u0633\u062e\u0647\u200c\u06cc \u0635\u0648\u062a\u06cc \u0627\u06cc\u0646 \u06cc\u0627\u062f\u062f\u0627\u0634\u062a \u0631\u0648\u06cc \u0633\u0631\u0648\u0631 \u0646\u0645\u0627\u0646\u062f\u0647\u060c \u067e\u0633 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u067e\u0631\u062f\u0627\u0632\u0634\u0634 \u06a9\u0631\u062f."
                    "not_failed" -> "\u0627\u06cc\u0646 \u06cc\u0627\u062f\u062f\u0627\u0634\u062a \u0647\u0645\u06cc\u0646 \u062d\u0627\u0644\u0627 \u062f\u0631 \u062d\u0627\u0644 \u067e\u0631\u062f\u0627\u0632\u0634 \u0627\u0633\u062a."
                    else -> "\u0627\u0631\u0633\u0627\u0644 \u062f\u0648\u0628\u0627\u0631\u0647 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f. \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f."
                }
                reportApi(e, "retryTranscription", noteId = id)
                onError(msg)
                return@launch
            } catch (e: Exception) {
                reportApi(e, "retryTranscription", noteId = id)
                onError("\u0627\u0631\u0633\u0627\u0644 \u062f\u0648\u0628\u0627\u0631\u0647 \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f. \u06a9\u0645\u06cc \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.")
                return@launch
            }
            // onSuccess runs before the detail reload is launched.
            onSuccess()
            fetchNoteDetail(id)
        }
    }

    fun deleteNote(id: String, onError: () -> Unit = {}, onDone: () -> Unit = {}) {
        // Counted before the request, so a delete that fails is still counted.
        PostHogAnalytics.noteDeleted()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { deleteNoteRemote(id) }
            } catch (e: ApiException) {
                if (e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                reportApi(e, "deleteNote", noteId = id)
                onError()
                return@launch
            } catch (e: Exception) {
                reportApi(e, "deleteNote", noteId = id)
                onError()
                return@launch
            }
            // The note leaves the cache only after the server confirmed the delete.
            NotesRepository.removeId(id)
            // The queue is touched only when the note still has tails waiting in it; those are
            // discarded on IO.
            if (UploadQueue.tailsOf(id).isNotEmpty()) {
                withContext(Dispatchers.IO) { discardPartialUpload(id) }
            }
            onDone()
        }
    }

    /** Checks whether a partial note can be continued and reports the outcome through
     *  [onDone]; a 401 signs the session out instead. */
    fun continuePartial(
        note: Note,
        onDone: (PartialOutcome) -> Unit,
        tailOnDevice: Boolean,
    ) {
        // A note without a partial value returns at once, and onDone is not called.
        val partial = note.partial ?: return
        // The remaining minutes come from the partial numbers and are used only for analytics.
        val remaining = partialNumbers(partial).remaining
        viewModelScope.launch {
            // try is used as an expression, so result is a ContinueResult whenever the check did
            // not throw.
            val result = try {
                withContext(Dispatchers.IO) { ContinuePartialResult(this@CaptureViewModel, note)() }
            } catch (e: Exception) {
                if (e is ApiException && e.httpStatus == 401) {
                    Session.signOut()
                    return@launch
                }
                // Any other failure is a failed check; analytics still records whether
                // the plan would cover the remainder.
                val fits = me.value?.entitlements?.remaining?.let { it >= remaining }
                PostHogAnalytics.partialContinueTapped(
                    remainingMinutes = remaining,
                    hasBalance = fits == true,
                    tailOnDevice = tailOnDevice,
                )
                onDone(PartialOutcome.CheckFailed)
                return@launch
            }
            // Here only a Started result counts as having balance.
            PostHogAnalytics.partialContinueTapped(
                remainingMinutes = remaining,
                hasBalance = result == ContinueResult.Started,
                tailOnDevice = tailOnDevice,
            )
            // Maps each ContinueResult to the matching PartialOutcome with no default branch, so a
            // new result value has to be mapped here.
            val outcome = when (result) {
                ContinueResult.Started -> PartialOutcome.Started
                ContinueResult.NeedsPlan -> PartialOutcome.NeedsPlan
                ContinueResult.NoTail -> PartialOutcome.NoTail
            }
            onDone(outcome)
        }
    }

    /**
     * Retries a partial note from a freshly picked [uri]. [onDone] reports where the
     * attempt landed.
     */
    fun repickPartial(
        note: Note,
        uri: Uri,
        onDone: (PartialOutcome) -> Unit,
    ) {
        // A note without a partial value returns without calling onDone; otherwise the whole
        // attempt runs in RepickPartialAction.
        val partial = note.partial ?: return
        val app = getApplication<Application>()
        viewModelScope.launch {
            RepickPartialAction(onDone, this@CaptureViewModel, note, app, uri, partial)()
        }
    }

    /** Start recording through the foreground service. [CaptureState.Recording] is
     *  published right away; nothing happens while a take is already active. */
    fun startRecording() {
        // Either flag means a take is active, and the call is then ignored.
        if (RecordingSession.active.value || RecordingCoordinator.isActive) return
        val app = getApplication<Application>()
        app.startService(RecordingService.startIntent(app))
        // Recording(0) is published before the service confirms, so the screen switches at once;
        // observeSession undoes it if the mic never opens.
        _state.value = CaptureState.Recording(0)
        _levels.value = emptyList()
        observeSession()
    }

    /**
     * Waits up to 2s for the session to start; a timeout means the mic never opened
     * and the state falls back to Idle. Otherwise the session is watched until it
     * ends, then the levels are cleared.
     */
    private fun observeSession() {
        // Cancels any earlier observer, so one session has only one watcher.
        recordObserverJob?.cancel()
        recordObserverJob = viewModelScope.launch {
            // withTimeoutOrNull returns null after 2 seconds without a start.
            val started = withTimeoutOrNull(2_000) { awaitStarted() }
            if (started == null) {
                // The mic never opened.
                PostHogAnalytics.recordFailed("mic_open_timeout")
                // Falls back to Idle only if the state is still Recording, so a state the user has
                // since moved to is kept.
                if (_state.value is CaptureState.Recording) _state.value = CaptureState.Idle
                _levels.value = emptyList()
                return@launch
            }
            PostHogAnalytics.recordingStarted()
            // coroutineScope waits for everything observeSessionJobs starts before the levels are
            // cleared.
            coroutineScope { observeSessionJobs(this) }
            // Runs after every observer started by observeSessionJobs has finished.
            _levels.value = emptyList()
        }
    }

    /** Pause or resume the live take through the service. */
    fun togglePause() {
        if (_state.value !is CaptureState.Recording) return
        val app = getApplication<Application>()
        // The action comes from the session's current paused flag, so each call flips it.
        val action = if (RecordingSession.paused.value) RecordingService.ACTION_RESUME
        else RecordingService.ACTION_PAUSE
        app.startService(Intent(app, RecordingService::class.java).setAction(action))
    }

    /** Stop the recording and stage the finished take for review. The service answers
     *  with the take through [PendingReview]; without an answer within 3s the state
     *  falls back to Idle, [onFailed] runs and the takes are rescanned. */
    fun finishToReview(onFailed: () -> Unit) {
        val app = getApplication<Application>()
        // Expect the answer before sending the stop so it can't be missed.
        val ack = PendingReview.expect()
        app.startService(
            Intent(app, RecordingService::class.java).setAction(RecordingService.ACTION_STOP_REVIEW),
        )
        viewModelScope.launch {
            // Waits at most 3 seconds for the service to hand over the take.
            val take = withTimeoutOrNull(3_000) { ack.await() }
            // The observer is stopped whether the answer came or not, so it cannot change the
            // state afterwards.
            recordObserverJob?.cancel()
            _levels.value = emptyList()
            // Without an answer the state returns to Idle, and a forced scan 4 seconds later can
            // offer any unsent take left on disk.
            if (take == null) {
                _state.value = CaptureState.Idle
                onFailed()
                rescanTakesSoon()
            } else {
                // The recorded length goes to analytics as whole seconds before the review is
                // shown.
                PostHogAnalytics.recordingStopped(take.seconds.toLong())
                _state.value = recordedReview(take.file, take.seconds)
            }
        }
    }

    /** Stage a finished record take for review, clearing any append or collection
     *  target. */
    fun enterReview(
        file: File,
        seconds: Int,
    ) {
        // A different recorded take still under review is offered for recovery
        // instead of being dropped.
        reviewOf(_state.value)
            ?.takeIf { it.recorded }
            ?.takeIf { it.file.path != file.path }
            ?.let { predecessor ->
                offerRecoverable(
                    RecoverableTake(
                        predecessor.file,
                        wholeTakeSeconds(predecessor),
                        TakeStore.startedAt(predecessor.file),
                    ),
                )
            }
        // Clears both targets, so storeTake treats this take as neither an append nor a collection
        // add.
        appendTargetNoteId = null
        collectionTargetId = null
        _state.value = recordedReview(file, seconds)
    }

    /** Re-record from the review state: a recorded take that isn't being stored is
     *  discarded and a fresh recording starts. */
    fun reRecord() {
        // Only an UploadReview state can be re-recorded; any other state returns.
        val review = _state.value as? CaptureState.UploadReview ?: return
        // A take being stored, or one that was uploaded instead of recorded, is kept.
        if (!review.recorded || review.storing) return
        // The old take is deleted before the new recording starts; a failed delete is ignored.
        runCatching { review.file.delete() }
        _state.value = CaptureState.Idle
        startRecording()
    }

    /**
     * Stages [file] in upload review and reads its duration in the background.
     */
    fun beginUploadReview(
        file: File,
        isWholeVideo: Boolean = false,
    ) {
        // A different file under review is superseded, so its copy is deleted.
        (_state.value as? CaptureState.UploadReview)?.takeIf { it.file.path != file.path }?.let {
            // Deleting the superseded copy stops stale files from piling up in storage; a failed
            // delete is ignored.
            runCatching { it.file.delete() }
        }
        PostHogAnalytics.captureStarted("upload")
        // The duration starts as null and is filled in once durationReader returns.
        _state.value =
            CaptureState.UploadReview(
                file,
                null,
                isWholeVideo,
            )
        // The duration is folded into whatever state is current once it is read.
        viewModelScope.launch {
            // durationReader may suspend and can return null when the duration cannot be read.
            val seconds = durationReader(file)
            // compareAndSet retries whenever the state changed between the read and the write, so
            // an update made meanwhile is not lost. withDurationRead gets this file's path
            // together with the current state.
            while (true) {
                val current = _state.value
                if (_state.compareAndSet(current, withDurationRead(current, file.path, seconds))) break
            }
        }
    }

    /**
     * Copies [uri] into app storage off the main thread, reporting the copied
     * byte fraction when the size is known. A failed copy is reported and
     * ends in [onError].
     */
    fun beginImport(uri: Uri, sizeBytes: Long?, isWholeVideo: Boolean, onError: () -> Unit) {
        // Cancels an earlier import first, so two copies never race to publish their progress.
        importJob?.cancel()
        (_state.value as? CaptureState.UploadReview)?.file?.let { runCatching { it.delete() } }
        // Without a positive size there is no fraction to show.
        val sizeKnown = sizeBytes != null && sizeBytes > 0L
        // The progress starts at 0 only when the size is known.
        _state.value = CaptureState.Importing(if (sizeKnown) 0f else null)
        // The copy runs on IO; the final state changes switch to Main.
        importJob = viewModelScope.launch(Dispatchers.IO) {
            val copied = try {
                copier(
                    getApplication(), uri, sizeBytes,
                    { fraction ->
                        if (isActive && sizeKnown) _state.value = CaptureState.Importing(fraction)
                    },
                    { !isActive },
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported or shown as an import error.
                throw e
            } catch (e: Exception) {
                reportApi(e, "beginImport")
                // A failed copy is reported, and then BeginImportOnError runs on Main with the
                // caller's onError.
                withContext(Dispatchers.Main) { BeginImportOnError(this@CaptureViewModel, onError)() }
                return@launch
            }
            try {
                // The copied file moves into review on Main.
                withContext(Dispatchers.Main) { BeginImportUploadReview(this@CaptureViewModel, copied, isWholeVideo)() }
            } catch (e: CancellationException) {
                // A cancel during the hand-off deletes the fresh copy, so no orphan file is left
                // in storage.
                copied.delete()
                throw e
            }
        }
    }

    /** Stops an in-flight copy and returns to idle. */
    fun cancelImport() {
        // Clearing the job along with the cancel lets a later beginImport start without stopping
        // anything.
        importJob?.cancel()
        importJob = null
        // Idle is set at once, without waiting for the copy coroutine to notice the cancel.
        _state.value = CaptureState.Idle
    }


    /**
     * Pulls the audio track out of a picked video off the main thread. Audio
     * over the size cap gets one re-encode pass; output that still does not
     * fit ends in [onAudioTooLarge]. Extraction failures go to [onFallback].
     */
    fun beginExtraction(
        uri: Uri,
        onAudioTooLarge: () -> Unit,
        onFallback: (VideoAudioException.Kind) -> Unit,
    ) {
        // Cancels an earlier extraction, so only one writes into _state.
        extractionJob?.cancel()
        // Publishes zero progress at once, before the extractor has reported anything.
        _state.value = CaptureState.Extracting(0f)
        PostHogAnalytics.captureStarted("video")
        extractionJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val audio = extractor(
                    getApplication(), uri,
                    { fraction -> if (isActive) _state.value = CaptureState.Extracting(fraction) },
                    { !isActive },
                )
                var extracted = audio.file
                // Audio over the size cap gets one re-encode pass to try to bring it under.
                if (isExtractedAudioTooLarge(extracted.length())) {
                    // One re-encode pass tries to bring the audio under the cap.
                    _state.value = CaptureState.Compressing(0f)
                    val rescueStarted = System.currentTimeMillis()
                    // The reencoder returns null when it produces no smaller file; the extracted
                    // audio is then kept and checked again below.
                    val shrunk = reencoder(
                        getApplication(), extracted,
                        { fraction ->
                            if (isActive) _state.value = CaptureState.Compressing(fraction)
                        },
                        { !isActive },
                    )
                    if (shrunk != null) {
                        // The original is deleted only once a replacement exists.
                        extracted.delete()
                        extracted = shrunk
                        // Reports the length, the new size in whole MiB and the time taken in
                        // whole seconds. Example: a 5_500_000-byte result counts as 5, because the
                        // division is on integers.
                        PostHogAnalytics.videoAudioRescued(
                            audio.durationSec.toLong(),
                            shrunk.length() / (1024 * 1024),
                            (System.currentTimeMillis() - rescueStarted) / 1000,
                        )
                    }
                    // A file still over the cap is deleted, the state returns to Idle and
                    // onAudioTooLarge runs on Main.
                    if (isExtractedAudioTooLarge(extracted.length())) {
                        extracted.delete()
                        withContext(Dispatchers.Main) {
                            _state.value = CaptureState.Idle
                            onAudioTooLarge()
                        }
                        return@launch
                    }
                }
                try {
                    // On success the extracted audio moves into review on Main.
                    withContext(Dispatchers.Main) { ShowUploadReview(this@CaptureViewModel, extracted, audio)() }
                } catch (e: CancellationException) {
                    // A cancel during the hand-off deletes the extracted file before rethrowing.
                    extracted.delete()
                    throw e
                }
            } catch (e: VideoAudioException) {
                // Only VideoAudioException is handled here; its kind goes to onFallback through
                // ExtractionFailed.
                withContext(Dispatchers.Main) { ExtractionFailed(this@CaptureViewModel, e, onFallback)() }
            }
        }
    }

    /** Stops an in-flight extraction and returns to idle. */
    fun cancelExtraction() {
        // Clears the job and sets Idle at once, without waiting for the extractor to stop.
        extractionJob?.cancel()
        extractionJob = null
        _state.value = CaptureState.Idle
    }

    /** Duration hint for the reviewed upload. */
    private fun wholeTakeSeconds(review: CaptureState.UploadReview): Int = uploadDurationHint(review.durationSec)

    /** Confirms the review through the store and keeps the stored item's id
     *  for [takeStoredItemId]. */
    fun confirmUpload(templateId: String?, firstMinutes: Int? = null) =
        reviewStore.confirm(templateId, firstMinutes) { id -> _storedItemId.value = id }

    /**
     * Read-and-clear: the stored id is handed out only once, and a second call returns null.
     */
    fun takeStoredItemId(): String? {
        val id = _storedItemId.value
        _storedItemId.value = null
        return id
    }

    /**
     * Both review step moves are delegated to UploadReviewStore.
     */
    fun toTemplateStep(firstMinutes: Int?) = reviewStore.toTemplateStep(firstMinutes)

    fun backToReview() = reviewStore.backToReview()

    fun discardUploadReview() {
        // Only states that reviewOf recognises as a review can be discarded.
        val review = reviewOf(_state.value) ?: return
        // A review that is being stored is left alone, so its file is not deleted while the upload
        // is enqueued.
        if (review.storing) return
        runCatching { review.file.delete() }
        _state.value = CaptureState.Idle
        appendTargetNoteId = null
        collectionTargetId = null
    }

    // Stores the take in the background and reports it to analytics; returns the stored item's id,
    // or null when nothing was stored. The append/collection targets are consumed on success.
    private suspend fun storeTake(
        file: File,
        durationSec: Int,
        method: String,
        templateId: String?,
        isWholeVideo: Boolean,
        firstMinutes: Int?,
    ): String? {
        // Both targets are read before the first suspension point, so a setter called meanwhile
        // does not change where this take goes.
        val appendTo = appendTargetNoteId
        val collectionId = collectionTargetId
        // Enqueued on IO. A null item id means nothing was stored: the method returns null early,
        // skips analytics and keeps both targets.
        val itemId = withContext(Dispatchers.IO) {
            enqueueTakeUpload(
                appendTo,
                this@CaptureViewModel,
                file,
                durationSec,
                isWholeVideo,
                method,
                templateId,
                collectionId,
                firstMinutes,
            )
        } ?: return null
        // The seconds are bucketed with thresholds 60, 300, 900 and 3600 for AppMetrica; PostHog
        // gets the raw seconds.
        val seconds = durationSec.toLong()
        AppMetricaAnalytics.transcriptionStarted(
            method,
            PostHogAnalytics.bucket(seconds, listOf(60L, 300L, 900L, 3600L)),
            appendTo != null,
        )
        // An append reports a completed append; every other store reports a new note with its
        // capture method.
        if (appendTo != null) {
            PostHogAnalytics.appendVoiceCompleted(seconds)
        } else {
            PostHogAnalytics.noteCreated(method, seconds)
        }
        // Both targets are consumed only after a successful store.
        appendTargetNoteId = null
        collectionTargetId = null
        return itemId
    }

    fun setAppendTarget(noteId: String?) {
        appendTargetNoteId = noteId
    }

    fun setCollectionTarget(collectionId: String?) {
        collectionTargetId = collectionId
    }

    fun retryUpload(id: String) {
        // Both queue actions work on the shared UploadQueue, so the outbox flows above update from
        // there.
        UploadQueue.retry(getApplication(), id)
    }

    fun removeUpload(id: String) {
        UploadQueue.remove(getApplication(), id)
    }

    // Adds the take to the recovery list unless a take with the same file path is already there.
    private fun offerRecoverable(take: RecoverableTake) {
        // update applies the check and the append as one atomic change, and an existing entry with
        // the same path keeps its place.
        _recoverable.update {
            if (it.any { r -> r.file.path == take.file.path }) it else it + take
        }
    }

    /**
     * Looks for unsent takes on disk and offers each one for recovery. Runs only once unless
     * [force] is set, and does nothing while a recording is in progress. A take's length comes
     * from [durationReader], falling back to an estimate from the file size.
     */
    fun scanForUnsentTakes(force: Boolean = false) {
        // The flag is set before the coroutine runs, so a scan skipped because of an active
        // recording still counts as done unless forced.
        if (takesScanned && !force) return
        takesScanned = true
        viewModelScope.launch {
            // No scan while a recording is active, so the take being written is never offered.
            if (RecordingSession.active.value || RecordingCoordinator.isActive) return@launch
            // Leave out the recorded take currently under review and the session's own take.
            val currentReviewPath = reviewOf(_state.value)?.takeIf { it.recorded }?.file?.absolutePath
            val exclude = setOfNotNull(currentReviewPath, RecordingSession.takePath)
            val app = getApplication<Application>()
            withContext(Dispatchers.IO) { findUnsentTakes(app, exclude) }.forEach {
                // The duration read is rounded, and a result of zero or less, or null, falls back
                // to an estimate from the file size. Example: 0.4 s rounds to 0, so the size
                // estimate is used.
                val dur = durationReader(it)?.roundToInt()?.takeIf { s -> s > 0 }
                    ?: TakeStore.estimateSeconds(it.length())
                offerRecoverable(RecoverableTake(it, dur, TakeStore.startedAt(it)))
            }
        }
    }

    /** Runs a forced [scanForUnsentTakes] after a 4 second delay. */
    fun rescanTakesSoon() {
        viewModelScope.launch {
            // Waits 4 seconds and then forces a scan past the once-only flag.
            delay(4_000)
            scanForUnsentTakes(force = true)
        }
    }

    fun recoverTake(t: RecoverableTake) {
        // The take leaves the recovery list even when it cannot be opened right now.
        _recoverable.update { list -> list.filterNot { it.file.path == t.file.path } }
        // Review opens only from Idle and only while the file still exists; otherwise the take is
        // just dropped from the list and left on disk.
        if (_state.value is CaptureState.Idle && t.file.exists()) {
            appendTargetNoteId = null
            collectionTargetId = null
            _state.value = recordedReview(t.file, t.seconds)
        }
    }

    /**
     * Only the list is cleared; the files stay on disk, so a later forced scan can offer them
     * again.
     */
    fun postponeRecoveredTakes() { _recoverable.value = emptyList() }

    fun deleteRecoveredTake(t: RecoverableTake) {
        _recoverable.update { list -> list.filterNot { it.file.path == t.file.path } }
        // The file is deleted after the entry is removed, and a failed delete is ignored.
        runCatching { t.file.delete() }
    }

    fun reset() {
        val app = getApplication<Application>()
        val job = recordObserverJob
        // The service is asked to cancel only while an observer is running and the session reports
        // active.
        if (job != null && job.isActive && RecordingSession.active.value) {
            // Ask the service to cancel the recording that is still running.
            app.startService(
                Intent(app, RecordingService::class.java).setAction(RecordingService.ACTION_CANCEL),
            )
        }
        // Cancelled after the cancel request is sent, then levels, state, the stored id and both
        // targets are cleared.
        recordObserverJob?.cancel()
        _levels.value = emptyList()
        _state.value = CaptureState.Idle
        _storedItemId.value = null
        appendTargetNoteId = null
        collectionTargetId = null
    }

    override fun onCleared() {
        // viewModelScope is cancelled by the library on clear as well; these three jobs are also
        // cancelled here before super.onCleared().
        recordObserverJob?.cancel()
        pollJob?.cancel()
        entitlementsJob?.cancel()
        super.onCleared()
    }
}
