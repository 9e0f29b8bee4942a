package ir.belrivel.notes.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import ir.belrivel.notes.data.OnboardingStore
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.ui.account.AccountScreen
import ir.belrivel.notes.ui.capture.CaptureRoute
import ir.belrivel.notes.ui.capture.CaptureState
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.capture.EntitlementCollector
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.LocalToaster
import ir.belrivel.notes.ui.components.OutOfMinutesSheet
import ir.belrivel.notes.ui.messages.CtaTarget
import ir.belrivel.notes.ui.messages.MessageDetailScreen
import ir.belrivel.notes.ui.messages.MessagesScreen
import ir.belrivel.notes.ui.messages.MessagesViewModel
import ir.belrivel.notes.ui.messages.ctaTarget
import ir.belrivel.notes.ui.screens.ChatScreen
import ir.belrivel.notes.ui.screens.CollectionDetailRoute
import ir.belrivel.notes.ui.screens.CollectionsIndexRoute
import ir.belrivel.notes.ui.screens.MakingNoteScreen
import ir.belrivel.notes.ui.screens.TagsIndexScreen
import ir.belrivel.notes.ui.screens.TasksLiveScreen
import ir.belrivel.notes.ui.screens.TemplatesScreen
import ir.belrivel.notes.util.ExtractionFallback
import ir.belrivel.notes.util.IMPORT_FAILED_MESSAGE
import ir.belrivel.notes.util.MEDIA_PICKER_MIME_TYPES
import ir.belrivel.notes.util.PickedMedia
import ir.belrivel.notes.util.decideExtractionFallback
import ir.belrivel.notes.util.decidePickedMedia
import ir.belrivel.notes.util.extractedTooLargeMessage
import ir.belrivel.notes.util.isVideoUri
import ir.belrivel.notes.util.queryContentSize
import kotlinx.coroutines.flow.StateFlow

/**
 * The signed-in app: one [AppScreen] at a time over a back stack whose root is a tab (Library,
 * Tasks, Account, Chat), the note detail on top of it, and the one-time overlays above both.
 * It reports to the activity whether capture owns the screen and whether a resting screen
 * (library or account) shows, which gate the gift sheet and the message promotion.
 */
@Composable
fun AvajeApp(
    vm: CaptureViewModel,
    openNoteRequest: StateFlow<String?>,
    onNoteRequestHandled: () -> Unit,
    openAccountRequest: StateFlow<Boolean?>,
    onAccountRequestHandled: () -> Unit,
    onCaptureOwnsScreenChanged: (Boolean) -> Unit,
    messagesViewModel: MessagesViewModel,
    openMessageRequest: StateFlow<String?>,
    onMessageRequestHandled: () -> Unit,
    openCtaRequest: StateFlow<String?>,
    onCtaRequestHandled: () -> Unit,
    onRestingScreenChanged: (Boolean) -> Unit,
    openPlanActiveRequest: StateFlow<String?>,
    onPlanActiveRequestHandled: () -> Unit,
) {
    val context = LocalContext.current
    val onboarding = remember { OnboardingStore(context) }
    val stack = remember { mutableStateListOf(AppScreen.Library) }
    var noteId by rememberSaveable { mutableStateOf<String?>(null) }
    var messageId by rememberSaveable { mutableStateOf<String?>(null) }
    var makingId by rememberSaveable { mutableStateOf<String?>(null) }
    var overlay by remember { mutableStateOf<OneTimeOverlay?>(null) }
    val screen = stack.last()
    val minutes by vm.minutesRemaining.collectAsState()

    fun open(s: AppScreen) { if (stack.last() != s) stack.add(s) }
    fun tab(s: AppScreen) { noteId = null; stack.clear(); stack.add(s) }
    fun back() { if (noteId != null) noteId = null else if (stack.size > 1) stack.removeAt(stack.lastIndex) }
    BackHandler(enabled = noteId != null || stack.size > 1) { back() }

    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) vm.startRecording()
    }
    val notifPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val record: () -> Unit = {
        when {
            minutes == 0 -> overlay = OneTimeOverlay.OutOfMinutes
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ->
                micPermission.launch(Manifest.permission.RECORD_AUDIO)
            else -> vm.startRecording()
        }
    }
    // A picked file: audio goes to review, a video's audio is extracted first; a video whose audio
    // can't be pulled out may be sent whole, asked first past FALLBACK_PROMPT_BYTES.
    val toaster = LocalToaster.current
    var fallbackOffer by remember { mutableStateOf<FallbackOffer?>(null) }
    val importFailed: () -> Unit = { toaster.show(IMPORT_FAILED_MESSAGE, tick = false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val size = queryContentSize(context, uri)
        when (val picked = decidePickedMedia(isVideoUri(context, uri), size)) {
            is PickedMedia.Refuse -> toaster.show(picked.message, tick = false)
            PickedMedia.Preview -> vm.beginImport(uri, size, false, importFailed)
            PickedMedia.Extract ->
                vm.beginExtraction(uri, onAudioTooLarge = { toaster.show(extractedTooLargeMessage(), tick = false) }) { kind ->
                    when (val fallback = decideExtractionFallback(kind, size)) {
                        is ExtractionFallback.Refuse -> toaster.show(fallback.message, tick = false)
                        ExtractionFallback.UploadWholeVideo -> vm.beginImport(uri, size, true, importFailed)
                        is ExtractionFallback.AskBeforeUpload -> fallbackOffer = FallbackOffer(uri, size, fallback.message)
                        null -> Unit
                    }
                }
        }
    }
    val pickFile: () -> Unit = { picker.launch(MEDIA_PICKER_MIME_TYPES) }
    val openCta: (CtaTarget) -> Unit = { target ->
        when (target) {
            is CtaTarget.External -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target.url))) }
            // An internal path names a route ("/account", "/tasks", …); any other path opens the library.
            is CtaTarget.Internal -> AppScreen.entries.firstOrNull { it.name.equals(target.path.trim('/'), ignoreCase = true) }
                .let { if (it == null || it == AppScreen.Library) tab(AppScreen.Library) else open(it) }
        }
    }

    val captureOwns = screen == AppScreen.Capture || screen == AppScreen.Making
    DisposableEffect(captureOwns) {
        onCaptureOwnsScreenChanged(captureOwns)
        CaptureOwnsScreenDisposable(onCaptureOwnsScreenChanged)
    }
    val resting = noteId == null && (screen == AppScreen.Library || screen == AppScreen.Account)
    DisposableEffect(resting) {
        onRestingScreenChanged(resting)
        RestingScreenDisposable(onRestingScreenChanged)
    }

    // The signed-in app loads the account, notes, templates and collections, and again on each sign-in.
    LaunchedEffect(vm) { Session.loggedIn.collect(EntitlementCollector(vm)) }
    // Any capture (recording, import, the widget's take, a recovered take) brings the capture route up.
    val capturing = vm.state.collectAsState().value !is CaptureState.Idle
    LaunchedEffect(capturing) { if (capturing) { noteId = null; open(AppScreen.Capture) } }
    val noteRequest by openNoteRequest.collectAsState()
    LaunchedEffect(noteRequest) { noteRequest?.let { noteId = it; onNoteRequestHandled() } }
    val accountRequest by openAccountRequest.collectAsState()
    // Each account request closes the account page's overlays (the paywall a web payment left open).
    var accountResetKey by rememberSaveable { mutableStateOf(0) }
    LaunchedEffect(accountRequest) { if (accountRequest == true) { tab(AppScreen.Account); accountResetKey++; onAccountRequestHandled() } }
    val messageRequest by openMessageRequest.collectAsState()
    LaunchedEffect(messageRequest) {
        messageRequest?.let { messageId = it; noteId = null; open(AppScreen.MessageDetail); onMessageRequestHandled() }
    }
    val ctaRequest by openCtaRequest.collectAsState()
    LaunchedEffect(ctaRequest) { ctaRequest?.let { openCta(ctaTarget(it)); onCtaRequestHandled() } }
    // After a paid plan, the partial note it was bought for opens again.
    val planRequest by openPlanActiveRequest.collectAsState()
    LaunchedEffect(planRequest) { planRequest?.let { noteId = it; onPlanActiveRequestHandled() } }
    // Priming comes before the notification permission is asked, once, when the first note is
    // being made: its notification is the first the app posts.
    LaunchedEffect(screen) {
        if (screen == AppScreen.Making && Build.VERSION.SDK_INT >= 33 && !onboarding.hasAskedNotifPermission()) {
            overlay = OneTimeOverlay.NotifPriming
        }
    }

    Box(Modifier.fillMaxSize()) {
        when (screen) {
            AppScreen.Capture -> CaptureRoute(
                vm,
                onOpenLibrary = { tab(AppScreen.Library) },
                onShorter = pickFile,
                onOpenMaking = { id -> makingId = id; stack.removeAt(stack.lastIndex); open(AppScreen.Making) },
            )
            AppScreen.Making -> MakingNoteScreen(
                itemId = makingId.orEmpty(),
                compact = false,
                homeLabel = "کتابخانه",
                minutesLeft = minutes,
                onLeave = { tab(AppScreen.Library) },
                onOpenNote = { id -> tab(AppScreen.Library); noteId = id },
                onRefresh = { vm.refreshNotes() },
            )
            AppScreen.Library -> LibraryLiveScreen(
                vm,
                onOpenNote = { noteId = it },
                onRecord = record,
                onTasks = { tab(AppScreen.Tasks) },
                onChat = { tab(AppScreen.Chat) },
                onAccount = { tab(AppScreen.Account) },
                onOpenCollection = { vm.fetchCollection(it.id); open(AppScreen.CollectionDetail) },
                onOpenCollections = { open(AppScreen.CollectionsIndex) },
            )
            AppScreen.Account -> {
                val me by vm.me.collectAsState()
                val meError by vm.meError.collectAsState()
                val collections by vm.collections.collectAsState()
                val tagUsage by vm.tagUsage.collectAsState()
                LaunchedEffect(Unit) { vm.refreshEntitlements(force = true) }
                AccountScreen(
                    me = me,
                    extra = null,
                    onSignOut = { vm.signOut() },
                    onNotes = { tab(AppScreen.Library) },
                    onTasks = { tab(AppScreen.Tasks) },
                    onRecord = record,
                    onChat = { tab(AppScreen.Chat) },
                    onMeRefresh = { vm.applyMe(it) },
                    showRetry = meError,
                    onRetry = { vm.refreshEntitlements(force = true) },
                    onManageTemplates = { open(AppScreen.Templates) },
                    onManageCollections = { open(AppScreen.CollectionsIndex) },
                    collectionCount = collections.size,
                    onManageTags = { open(AppScreen.TagsIndex) },
                    tagCount = tagUsage?.size ?: 0,
                    unreadMessages = messagesViewModel.inbox?.unread ?: 0,
                    onMessages = { messagesViewModel.refreshInbox(); open(AppScreen.Messages) },
                    resetKey = accountResetKey,
                )
            }
            AppScreen.Tasks -> {
                val tasks by vm.tasks.collectAsState()
                val suggestedTags by vm.tagSuggestions.collectAsState()
                val taskTags by vm.taskTags.collectAsState()
                LaunchedEffect(Unit) { vm.refreshTasks(); vm.refreshTaskTags() }
                TasksLiveScreen(
                    tasks = tasks,
                    onToggle = { vm.toggleTask(it.id, !it.done) },
                    onOpenNote = { noteId = it },
                    onSwitchToNotes = { tab(AppScreen.Library) },
                    onRecord = record,
                    onAccount = { tab(AppScreen.Account) },
                    onChat = { tab(AppScreen.Chat) },
                    suggestedTags = suggestedTags,
                    tags = taskTags,
                    onEditText = { id, text -> vm.updateTaskText(id, text) },
                    onEditTags = { id, tags -> vm.updateTaskTags(id, tags) },
                    onDelete = { vm.deleteTask(it.id) {} },
                    onCreate = { vm.createTask(it) },
                )
            }
            AppScreen.Chat -> ChatScreen(
                vm,
                onBack = { tab(AppScreen.Library) },
                onTasks = { tab(AppScreen.Tasks) },
                onRecord = record,
                onAccount = { tab(AppScreen.Account) },
            )
            AppScreen.CollectionDetail -> CollectionDetailRoute(vm, onBack = { back() }, onOpenNote = { noteId = it.id }, onRecord = record, onImport = pickFile)
            AppScreen.CollectionsIndex -> CollectionsIndexRoute(
                vm,
                onBack = { back() },
                onOpen = { vm.fetchCollection(it.id); open(AppScreen.CollectionDetail) },
            )
            AppScreen.TagsIndex -> TagsIndexScreen(vm, onBack = { back() })
            AppScreen.Templates -> {
                val templates by vm.templates.collectAsState()
                val defaultTemplateId by vm.defaultTemplateId.collectAsState()
                TemplatesScreen(onBack = { back() }, templates = templates, selectedId = defaultTemplateId, vm = vm)
            }
            AppScreen.Messages -> MessagesScreen(
                inbox = messagesViewModel.inbox,
                loading = messagesViewModel.inboxLoading,
                error = messagesViewModel.inboxError,
                onBack = { back() },
                onOpen = { messageId = it.id; open(AppScreen.MessageDetail) },
                onRetry = { messagesViewModel.refreshInbox() },
            )
            AppScreen.MessageDetail -> MessageDetailScreen(
                messagesViewModel,
                messageId.orEmpty(),
                onBack = { back() },
                onFinished = { back() },
                onCta = openCta,
            )
        }
        noteId?.let { id ->
            NoteDetailScreen(vm, id, onBack = { noteId = null }, onRecord = { noteId = null; record() }, onBuy = { tab(AppScreen.Account) })
        }
        fallbackOffer?.let { offer ->
            ConfirmDialog(
                title = "صدای ویدیو جدا نشد",
                message = offer.message,
                confirmLabel = "آپلود کل ویدیو",
                destructive = false,
                onConfirm = { fallbackOffer = null; vm.beginImport(offer.uri, offer.sizeBytes, true, importFailed) },
                onDismiss = { fallbackOffer = null },
            )
        }
        when (overlay) {
            OneTimeOverlay.OutOfMinutes -> OutOfMinutesSheet(
                onDismiss = { overlay = null },
                onBuy = { overlay = null; tab(AppScreen.Account) },
            )
            OneTimeOverlay.NotifPriming -> ConfirmDialog(
                title = "از آماده شدن یادداشت باخبر شو",
                message = "وقتی یادداشتت آماده شد، با یک اعلان خبرت می‌کنیم.",
                confirmLabel = "اجازه می‌دم",
                cancelLabel = "بعدا",
                destructive = false,
                onConfirm = {
                    onboarding.markNotifPermissionAsked()
                    overlay = null
                    notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                },
                onDismiss = { onboarding.markNotifPermissionAsked(); overlay = null },
            )
            null -> Unit
        }
    }
}
