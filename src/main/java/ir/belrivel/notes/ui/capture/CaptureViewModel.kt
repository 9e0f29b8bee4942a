package ir.belrivel.notes.ui.capture

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.ChannelCardStore
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.data.Task
import ir.belrivel.notes.data.TasksRepository
import ir.belrivel.notes.data.VpnHintStore
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.NetworkInfo
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.recording.TakeStore
import ir.belrivel.notes.upload.UploadProgress
import ir.belrivel.notes.upload.UploadProgressBus
import ir.belrivel.notes.upload.UploadQueue
import ir.belrivel.notes.upload.UploadQueueItem
import ir.belrivel.notes.util.ExtractedAudio
import ir.belrivel.notes.util.copyUriToCache
import ir.belrivel.notes.util.extractAudioTrack
import ir.belrivel.notes.util.readDurationSeconds
import ir.belrivel.notes.util.reencodeToAac
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Screen state for capture, upload review, notes, tasks and collections. Shared data comes from
 * repository singletons; this class keeps per-screen state and jobs.
 */
class CaptureViewModel(app: Application) : AndroidViewModel(app) {
    private var templateLoadsInFlight = 0
    private var pollJob: Job? = null
    private var extractionJob: Job? = null
    private var takesScanned = false
    private var notesJob: Job? = null
    private var recordObserverJob: Job? = null
    private var entitlementsJob: Job? = null
    private var importJob: Job? = null
    private var searchJob: Job? = null
    private var noteDetailJob: Job? = null
    private var collectionTargetId: String? = null
    private var appendTargetNoteId: String? = null

    private val api = ApiClient()

    private val _state = MutableStateFlow<CaptureState>(CaptureState.Idle)
    val state: StateFlow<CaptureState> = _state.asStateFlow()

    private val _minutesRemaining = MutableStateFlow<Int?>(null)
    val minutesRemaining: StateFlow<Int?> = _minutesRemaining.asStateFlow()

    private val profile = ProfileState()
    val me: StateFlow<ApiClient.Me?> = profile.me

    val meApplied: Long
        get() = profile.applied

    private val _meError = MutableStateFlow(false)
    val meError: StateFlow<Boolean> = _meError.asStateFlow()

    val isOnline: StateFlow<Boolean> = NetworkInfo.onlineFlow(getApplication<Application>())
        .stateIn(viewModelScope, SharingStarted.Eagerly, NetworkInfo.isOnline(getApplication<Application>()))

    private val vpnHintStore = VpnHintStore(app)
    private val vpnHintSnoozedUntil = MutableStateFlow(vpnHintStore.snoozedUntil())

    // Shown while a VPN is up, unless the user snoozed the hint.
    val vpnHintVisible: StateFlow<Boolean> = combine(
        NetworkInfo.vpnFlow(getApplication<Application>()),
        isOnline,
        vpnHintSnoozedUntil,
    ) { vpn, online, snoozedUntil ->
        vpn && online && System.currentTimeMillis() >= snoozedUntil
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val channelCardStore = ChannelCardStore(app)
    private val _channelCardDone = MutableStateFlow(channelCardStore.isDone())
    val channelCardDone: StateFlow<Boolean> = _channelCardDone

    private val _tagSuggestions = MutableStateFlow<List<String>>(emptyList())
    val tagSuggestions: StateFlow<List<String>> = _tagSuggestions.asStateFlow()

    private val _taskTags = MutableStateFlow<List<String>>(emptyList())
    val taskTags: StateFlow<List<String>> = _taskTags.asStateFlow()

    private val _tagUsage = MutableStateFlow<List<ApiClient.TagUsage>?>(null)
    val tagUsage: StateFlow<List<ApiClient.TagUsage>?> = _tagUsage.asStateFlow()

    private val _templates = MutableStateFlow<List<ApiClient.Template>>(emptyList())
    val templates: StateFlow<List<ApiClient.Template>> = _templates.asStateFlow()

    private val _blockPresets = MutableStateFlow<List<BlockPreset>>(emptyList())
    val blockPresets: StateFlow<List<BlockPreset>> = _blockPresets.asStateFlow()

    private val _templatesLoading = MutableStateFlow(true)
    val templatesLoading: StateFlow<Boolean> = _templatesLoading.asStateFlow()

    private val _defaultTemplateId = MutableStateFlow<String?>(null)
    val defaultTemplateId: StateFlow<String?> = _defaultTemplateId.asStateFlow()

    private val _preferredTemplateId = MutableStateFlow<String?>(null)
    val preferredTemplateId: StateFlow<String?> = _preferredTemplateId.asStateFlow()

    private val _collections = MutableStateFlow<List<ApiClient.Collection>>(emptyList())
    val collections: StateFlow<List<ApiClient.Collection>> = _collections.asStateFlow()

    private val _openCollection = MutableStateFlow<ApiClient.Collection?>(null)
    val openCollection: StateFlow<ApiClient.Collection?> = _openCollection.asStateFlow()

    val notes: StateFlow<List<Note>> = NotesRepository.notes
    val tasks: StateFlow<List<Task>> = TasksRepository.tasks

    private val _searchResults = MutableStateFlow<List<Note>?>(null)
    val searchResults: StateFlow<List<Note>?> = _searchResults.asStateFlow()

    /**
     * The buffer lets up to 8 completions be emitted without suspending while a collector catches
     * up. With no collector they are not kept, since there is no replay.
     */
    private val _noteCompletions = MutableSharedFlow<NoteCompletion>(extraBufferCapacity = 8)
    val noteCompletions: SharedFlow<NoteCompletion> = _noteCompletions.asSharedFlow()

    val queue: StateFlow<List<UploadQueueItem>> = UploadQueue.outbox
    val partialTails: StateFlow<List<UploadQueueItem>> = UploadQueue.partialTails
    val uploadProgress: StateFlow<Map<String, UploadProgress>> = UploadProgressBus.progress

    private val _firstLoadDone = MutableStateFlow(false)
    val firstLoadDone: StateFlow<Boolean> = _firstLoadDone.asStateFlow()

    private val _levels = MutableStateFlow<List<Float>>(emptyList())
    val levels: StateFlow<List<Float>> = _levels.asStateFlow()

    init {
        NotesRepository.attach(getApplication<Application>())
        TasksRepository.attach(getApplication<Application>())
        UploadQueue.attach(getApplication<Application>())
        // Notes already cached on disk count as a finished first load.
        if (notes.value.isNotEmpty()) {
            _firstLoadDone.value = true
        }
        viewModelScope.launch {
            // Logging out clears the quota and the error flag so the next account never sees the
            // last one's values.
            Session.loggedIn.collect { loggedIn ->
                if (!loggedIn) {
                    _minutesRemaining.value = null
                    _meError.value = false
                }
            }
        }
        // Kotlin runs initializers in declaration order, so this call runs before seenPartial,
        // reviewStore, _storedItemId and _recoverable below are set. Anything it reads
        // synchronously must be declared above this block.
        observeQueueCompletions()
    }

    private val seenPartial = mutableSetOf<String>()

    /**
     * Held as vars so other implementations can be assigned. Each takes a progress callback and a
     * Boolean callback.
     */
    private var durationReader: suspend (File) -> Double? = ::readDurationSeconds
    private var copier: (Context, Uri, Long, (Float) -> Unit, () -> Boolean) -> File? = ::copyUriToCache
    private var extractor: (Context, Uri, (Float) -> Unit, () -> Boolean) -> ExtractedAudio? = ::extractAudioTrack
    private var reencoder: (Context, File, (Float) -> Unit, () -> Boolean) -> File? = ::reencodeToAac

    /**
     * The first callback offers recorded takes for recovery. The second stores the take, tagged
     * "record" or "upload" by how it was captured.
     */
    private val reviewStore = UploadReviewStore(
        _state,
        viewModelScope,
        { review ->
            // A recorded take stays on offer for recovery.
            if (review.recorded) {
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

    // Cleared once the capture state leaves the upload review it was stored for.
    private val _storedItemId = MutableStateFlow<String?>(null).also { stored ->
        viewModelScope.launch {
            _state.collect { current ->
                if (current !is CaptureState.UploadReview) {
                    stored.value = null
                }
            }
        }
    }

    private val _recoverable = MutableStateFlow<List<RecoverableTake>>(emptyList())
    val recoverable: StateFlow<List<RecoverableTake>> = _recoverable.asStateFlow()

    fun dismissVpnHint() {
        // snooze() returns the new snoozed-until time. Putting it into the flow hides the hint
        // right away.
        vpnHintSnoozedUntil.value = vpnHintStore.snooze()
    }

    fun retireChannelCard() {
        channelCardStore.markDone()
        // The local flag is set along with the store so observers update without reading the store
        // again.
        _channelCardDone.value = true
    }

    fun dismissUnfinishedCheckout(id: String) {
        // Hide it locally right away; the server call is best-effort.
        me.value?.let { profile.apply(it.copy(unfinishedCheckout = null)) }
        viewModelScope.launch(Dispatchers.IO) {
            // Any failure is swallowed, and the local hide is not undone.
            runCatching { api.dismissUnfinishedCheckout(id) }
        }
    }
}
