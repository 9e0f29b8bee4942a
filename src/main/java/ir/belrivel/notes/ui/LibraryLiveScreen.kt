/*
 * Renders the Library tab from the flows of a CaptureViewModel, and asks the model to refresh
 * notes and collections when the screen enters composition. The list shows search results in place
 * of the notes while a search is active, and the category chip narrows either one. Under the
 * header the screen stacks the search row, the category chips, the collections strip, an
 * unfinished-checkout card and then the body, which is a skeleton, a first-run hero, or the upload
 * queue followed by the notes. Each partial note's continue and re-pick actions report a
 * PartialOutcome through onOutcome, which writes a message into partialInfo under the note's id.
 * The re-pick flow keeps its note in repickNote between launching the document picker and
 * receiving its result.
 */
package ir.belrivel.notes.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.billing.StoreCatalog
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.noteSnippet
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.capture.CONTINUE_CHECK_FAILED
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.capture.HOLD_FAILED_MESSAGE
import ir.belrivel.notes.ui.capture.NOT_SAME_FILE_MESSAGE
import ir.belrivel.notes.ui.capture.PartialContinueStore
import ir.belrivel.notes.ui.capture.PartialOutcome
import ir.belrivel.notes.ui.capture.copyVariant
import ir.belrivel.notes.ui.capture.partialNumbers
import ir.belrivel.notes.ui.capture.partialStripState
import ir.belrivel.notes.ui.capture.tailRunning
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.components.CircleIconButton
import ir.belrivel.notes.ui.components.CollectionsStrip
import ir.belrivel.notes.ui.components.FirstRunHero
import ir.belrivel.notes.ui.components.NoteCard
import ir.belrivel.notes.ui.components.NoteListSkeleton
import ir.belrivel.notes.ui.components.NoteStateRow
import ir.belrivel.notes.ui.components.PageHeader
import ir.belrivel.notes.ui.components.PageHeaderButton
import ir.belrivel.notes.ui.components.PartialNoteStrip
import ir.belrivel.notes.ui.components.SearchField
import ir.belrivel.notes.ui.components.Tab
import ir.belrivel.notes.ui.components.TabBar
import ir.belrivel.notes.ui.components.UnfinishedCheckoutCard
import ir.belrivel.notes.ui.components.UploadQueueCard
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.MEDIA_PICKER_MIME_TYPES
import ir.belrivel.notes.util.clockLabel
import ir.belrivel.notes.util.jalaliLabel

/** The Library tab. */
@Composable
fun LibraryLiveScreen(
    vm: CaptureViewModel,
    onOpenNote: (String) -> Unit,
    onRecord: () -> Unit,
    onTasks: () -> Unit,
    onChat: () -> Unit,
    onAccount: () -> Unit,
    onOpenCollection: (ApiClient.Collection) -> Unit,
    onOpenCollections: () -> Unit,
) {
    val context = LocalContext.current
    val notes by vm.notes.collectAsState()
    val searchResults by vm.searchResults.collectAsState()
    val firstLoadDone by vm.firstLoadDone.collectAsState()
    val collections by vm.collections.collectAsState()
    val queue by vm.queue.collectAsState()
    val progress by vm.uploadProgress.collectAsState()
    val tails by vm.partialTails.collectAsState()
    val me by vm.me.collectAsState()
    // Keyed on Unit, so both refreshes run once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.refreshNotes(); vm.refreshCollections() }

    val searchOpen = rememberSaveable { mutableStateOf(false) }
    val filterOpen = rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // Plain remember rather than rememberSaveable, so the chosen category resets when the activity
    // is recreated, while the search and filter flags and the query survive.
    var category by remember { mutableStateOf<String?>(null) }
    // Clears the typed query, hides the search row and asks the model to drop its search, so the
    // list goes back to the notes.
    fun closeSearch() { query = ""; searchOpen.value = false; vm.clearSearch() }
    // Back closes the search first and the filter row only after that; while neither is open the
    // handler is disabled and back passes through.
    BackHandler(enabled = searchOpen.value || filterOpen.value) {
        if (searchOpen.value) closeSearch() else filterOpen.value = false
    }
    // The chips stay visible while a category is chosen, even after the filter toggle closes, so
    // "همه" can still clear the choice.
    val showChips = filterOpen.value || category != null
    // Search results stand in for the list while a query is typed; the category chip narrows either.
    val shown = (searchResults ?: notes).filter { category == null || it.categoryLabel == category }

    // What a partial note's continue or re-pick came to, shown under its strip.
    val partialInfo = remember { mutableStateMapOf<String, String>() }
    // Builds a callback bound to one note, and each outcome overwrites that note's message.
    // Outcomes not listed map to an empty string, which clears an earlier message because the
    // strip reads the map with orEmpty.
    fun onOutcome(note: Note): (PartialOutcome) -> Unit = { outcome ->
        partialInfo[note.id] = when (outcome) {
            PartialOutcome.NotSameFile -> NOT_SAME_FILE_MESSAGE
            PartialOutcome.HoldFailed -> HOLD_FAILED_MESSAGE
            PartialOutcome.CheckFailed -> CONTINUE_CHECK_FAILED
            else -> ""
        }
        // Without the minutes the note waits for a plan: the account tab sells one, and after
        // the payment the note opens again.
        if (outcome == PartialOutcome.NeedsPlan) {
            // Stores the partial's remaining amount from partialNumbers, or null when the note has
            // no partial, before switching to the account tab.
            PartialContinueStore.set(context, note.id, note.partial?.let { partialNumbers(it).remaining })
            onAccount()
        }
    }
    // Holds the note whose strip launched the picker, because the picker's result callback
    // receives only the uri.
    var repickNote by remember { mutableStateOf<Note?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val note = repickNote
        // A cancelled pick (null uri) or no held note does nothing.
        if (uri != null && note != null) vm.repickPartial(note, uri, onOutcome(note))
    }

    Column(Modifier.fillMaxSize().background(DirD.bg)) {
        PageHeader(
            title = "یادداشت‌ها",
            actions = {
                if (!searchOpen.value) PageHeaderButton(AppIcons.collection, "مجموعه‌ها", onOpenCollections)
                LibraryLiveScreenHeaderActions(searchOpen, filterOpen, showChips)(this)
            },
        )
        if (searchOpen.value) {
            Row(
                Modifier.fillMaxWidth().padding(start = Dimens.pad, end = Dimens.pad, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SearchField("جستجو در یادداشت‌ها…", Modifier.weight(1f), query) {
                    query = it
                    // A blank query clears the search instead of searching for whitespace.
                    if (it.isBlank()) vm.clearSearch() else vm.searchNotes(it)
                }
                CircleIconButton(AppIcons.close, size = 36.dp, iconSize = 18.dp, onClick = { closeSearch() })
            }
        }
        if (showChips) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(start = Dimens.pad, end = Dimens.pad, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Chip("همه", kind = if (category == null) ChipKind.Solid else ChipKind.Default, onClick = { category = null })
                // The chip list comes from all notes, not from the search results. distinct keeps
                // first-seen order, and notes without a category add no chip.
                notes.mapNotNull { it.categoryLabel }.distinct().forEach { c ->
                    Chip(c, kind = if (category == c) ChipKind.Solid else ChipKind.Default, onClick = { category = c })
                }
            }
        }
        CollectionsStrip(collections, onOpenCollection)
        // The card appears only while the account reports an unfinished checkout. The effect is
        // keyed on the checkout id, so "shown" is logged once per checkout and not on each
        // recomposition.
        me?.unfinishedCheckout?.let { checkout ->
            LaunchedEffect(checkout.id) { PostHogAnalytics.unfinishedCheckoutShown(checkout.productId) }
            UnfinishedCheckoutCard(
                planName = (StoreCatalog.plans + StoreCatalog.packs).firstOrNull { it.sku == checkout.productId }?.title
                    ?: checkout.productId,
                onResume = { PostHogAnalytics.unfinishedCheckoutResumed(checkout.productId); onAccount() },
                onDismiss = {
                    PostHogAnalytics.unfinishedCheckoutDismissed(checkout.productId)
                    vm.dismissUnfinishedCheckout(checkout.id)
                },
                modifier = Modifier.padding(start = Dimens.pad, end = Dimens.pad, bottom = 8.dp),
            )
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The order of the branches matters: the skeleton shows until the first load, and the
            // hero only when both notes and queue are empty. For example, no notes with one queued
            // upload shows the list: the upload card, then "چیزی پیدا نشد.".
            when {
                !firstLoadDone -> NoteListSkeleton()
                notes.isEmpty() && queue.isEmpty() -> FirstRunHero()
                else -> Column(
                    Modifier.fillMaxSize().screenEnter(Unit).verticalScroll(rememberScrollState())
                        .padding(horizontal = Dimens.pad, vertical = 2.dp),
                ) {
                    queue.forEach { item ->
                        UploadQueueCard(
                            item,
                            onRetry = { vm.retryUpload(item.id) },
                            onDiscard = { vm.removeUpload(item.id) },
                            progress = progress[item.id],
                        )
                    }
                    // Shown when the search or category matches nothing, or when only uploads
                    // exist.
                    if (shown.isEmpty()) {
                        Text(
                            "چیزی پیدا نشد.",
                            Modifier.fillMaxWidth().padding(vertical = 40.dp),
                            color = DirD.ink3,
                            textAlign = TextAlign.Center,
                            style = AppType.body,
                        )
                    }
                    shown.forEach { note ->
                        NoteStateRow(note, Modifier.clickable { onOpenNote(note.id) }) {
                            NoteCard(
                                title = note.title.ifBlank { note.typeLabel },
                                tag = note.typeLabel,
                                modifier = Modifier.clickable { onOpenNote(note.id) },
                                summary = noteSnippet(note),
                                category = note.categoryLabel,
                                time = clockLabel(note.createdAt),
                                date = jalaliLabel(note.createdAt),
                                tags = note.tags,
                                partial = note.partial != null,
                            )
                            note.partial?.let { partial ->
                                val tail = tails.firstOrNull { it.appendToNoteId == note.id }
                                PartialNoteStrip(
                                    partial = partial,
                                    variant = copyVariant(me),
                                    state = partialStripState(hasTail = tail != null, planActive = false),
                                    onContinue = { vm.continuePartial(note, onOutcome(note), tailOnDevice = tail != null) },
                                    onPickFile = { repickNote = note; picker.launch(MEDIA_PICKER_MIME_TYPES) },
                                    modifier = Modifier.padding(vertical = 8.dp),
                                    disabled = tailRunning(tail),
                                    info = partialInfo[note.id].orEmpty(),
                                )
                            }
                        }
                    }
                }
            }
        }

        TabBar(active = Tab.Notes, onTasks = onTasks, onRecord = onRecord, onChat = onChat, onAccount = onAccount)
    }
}
