package ir.belrivel.notes.ui.capture

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.analytics.TestAccountFlag
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.Task
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.obs.Telemetry
import ir.belrivel.notes.upload.UploadProgress
import ir.belrivel.notes.upload.UploadQueueItem
import ir.belrivel.notes.upload.isSentTail
import ir.belrivel.notes.util.tehranDate
import ir.belrivel.notes.util.tehranWeekStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CaptureViewModel(application: Application) : AndroidViewModel(application) {
    val engine = TranscriptionEngine(application)
    private val snapshotStore = CaptureSnapshotStore(application)
    private val profile = ProfileState(application)
    internal val _meError = MutableStateFlow(false)

    val queue: StateFlow<List<UploadQueueItem>> = UploadQueue.items
    /**
     * Eagerly keeps the value current from construction, so the partial-tail observer seeds from
     * real state rather than waiting for a subscriber.
     */
    val partialTails: StateFlow<List<UploadQueueItem>> = UploadQueue.partialTails.stateIn(
        viewModelScope, SharingStarted.Eagerly,
        emptyList(),
    )
    val uploadProgress: StateFlow<Map<String, UploadProgress>> = UploadTransport.progress

    /**
     * Stays -1 until applyMe receives a profile.
     */
    private val _minutesRemaining: MutableStateFlow<Int> = MutableStateFlow(-1)
    val collections: StateFlow<List<ApiClient.Collection>> = profile.collections

    /** Running entitlements refresh, reused while it is still active. */
    private var entitlementsJob: Job? = null

    /** Running notes fetch, so refreshNotes doesn't start a second one. */
    private var notesJob: Job? = null
    val openCollection: StateFlow<ApiClient.Collection?> = profile.openCollection

    val notes: StateFlow<List<Note>> = snapshotStore.notes

    val tasks: StateFlow<List<Task>> = snapshotStore.tasks

    val searchResults: StateFlow<List<Note>> = snapshotStore.searchResults

    val firstLoadDone: StateFlow<Boolean> = snapshotStore.firstLoadDone

    data class NoteCompletion(val noteId: String, val minutes: Int, val items: Int)

    /**
     * With subscribers attached, up to 4 completions can wait for a slow collector. Beyond that
     * tryEmit fails and the completion is dropped.
     */
    private val _noteCompletions = MutableSharedFlow<NoteCompletion>(extraBufferCapacity = 4)

    /** Fires once per queue item id when a recording leaves the upload queue. */
    val noteCompletions: SharedFlow<NoteCompletion> = _noteCompletions.asSharedFlow()

    private fun observeQueueCompletions() {
        viewModelScope.launch {
            // Seeded from the current value so the first collected emission (the same list) yields
            // no completions. Only ids that disappear later count.
            var prev = queue.value.map { it.id }.toSet()
            queue.collect { items ->
                val now = items.map { it.id }.toSet()
                for (id in (prev - now)) {
                    // Pull fresh counts on every completion.
                    viewModelScope.launch {
                        // Each finished id gets its own coroutine, so the counts refresh doesn't
                        // hold up collecting the next queue change.
                        NotesRepository.refreshQidCounts()
                        // No event is emitted when counts for the id are unknown.
                        NotesRepository.countsFor(id)?.let { counts ->
                            _noteCompletions.tryEmit(
                                NoteCompletion(id, counts.minutes, counts.items)
                            )
                        }
                    }
                }
                prev = now
            }
        }
        // Tracks partial tails that leave the list or stop sending.
        viewModelScope.launch {
            var prevPartial = partialTails.value.map { it.id }.toSet()
            var prevPartialSending = partialTails.value
                .filter { it.isSentTail }
                .map { it.id }
                .toSet()
            partialTails.collect { items ->
                val nowPartial = items.map { it.id }.toSet()
                val nowPartialSending = items.filter { it.isSentTail }.map { it.id }.toSet()
                // Tails that left the list without having been sending lose their partial progress
                // here. Ones that were sending are handled by the next loop.
                for (id in (prevPartial - nowPartial)) {
                    if (id !in prevPartialSending) {
                        PartialProgressKeeper.remove(id)
                    }
                }
                // Covers tails that stopped sending, whether they left the list or are still
                // listed but no longer a sent tail. Their bytes move to UploadProgressKeeper only
                // when the item is still present. If it is gone, its progress is simply removed.
                for (id in (prevPartialSending - nowPartialSending)) {
                    PartialProgressKeeper.remove(id)
                    items.find { it.id == id }?.let { item ->
                        UploadProgressKeeper.put(id, item.tailSentBytes, item.tailSentTotal)
                    }
                }
                prevPartial = nowPartial
                prevPartialSending = nowPartialSending
            }
        }
    }

    val levels: StateFlow<List<Float>> = engine.levels

    // ---------- Entitlements ----------

    /** Returns the in-flight refresh if one is still active, otherwise starts a new one. */
    fun refreshEntitlements(force: Boolean = false): Job {
        val inFlight = entitlementsJob
        // An active refresh is returned as is, even when force is true, so a forced call can still
        // get a non-forced result.
        if (inFlight != null && inFlight.isActive) return inFlight
        return viewModelScope.launch {
            profile.refreshEntitlements(force) { me ->
                applyMe(me)
                // Invalidation is skipped when remaining is negative, as with the -1 initial
                // value.
                if (me.entitlements.remaining >= 0) NotesRepository.invalidateCreditStatement()
            }
        }.also { entitlementsJob = it }
    }

    fun applyMe(profile: ApiClient.Me) {
        // The parameter shadows the property, so this.profile is the ProfileState.
        this.profile.apply(profile)
        _minutesRemaining.value = profile.entitlements.remaining
        _meError.value = false
        syncPersonProps(profile)
    }

    /**
     * Person properties for analytics. Remaining minutes are bucketed via
     * PostHogAnalytics.bucket; signup_date/week are only set when createdAt is known.
     */
    private fun syncPersonProps(profile: ApiClient.Me) {
        val props = mutableMapOf<String, Any?>(
            "plan" to profile.entitlements.subStatus,
            "remaining_minutes_bucket" to PostHogAnalytics.bucket(profile.entitlements.remaining, listOf(0L, 10L, 60L, 300L)),
        )
        // A createdAt of zero or less is treated as unknown and leaves both signup properties
        // unset.
        if (profile.createdAt > 0L) {
            props["signup_date"] = tehranDate(profile.createdAt)
            props["signup_week"] = tehranWeekStart(profile.createdAt)
        }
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
        // When resolve returns null, is_test_account is left out rather than sent as null.
        TestAccountFlag.resolve(profile.isTestAccount, TestAccountFlag.isEmulator())?.let { props["is_test_account"] = it }

        PostHogAnalytics.setPersonProps(props)
    }
    fun signOut() {
        viewModelScope.launch {
            // signOutBlock runs on the IO dispatcher and finishes before Session.signOut is
            // called.
            withContext(Dispatchers.IO) {
                signOutBlock(this@CaptureViewModel)
            }
            Session.signOut()
        }
    }

    // ---------- Helpers ----------

    internal fun reportApi(e: Throwable, op: String, noteId: String? = null) {
        Log.w("CaptureViewModel", "$op failed", e)
        Telemetry.reportUnexpected(e, op, noteId)
    }

    /** Fetches notes unless a fetch is already running. */
    fun refreshNotes() {
        val inFlight = notesJob
        // A call during a running fetch does nothing and gives the caller no handle to it.
        if (inFlight != null && inFlight.isActive) return
        notesJob = viewModelScope.launch {
            fetchNotes()
        }
    }
}
