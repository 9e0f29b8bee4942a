/*
 * Shows one note, found by id in the model's notes, and asks the model to fetch its detail, tag
 * suggestions and templates whenever noteId changes. Local state decides what is on top: at most
 * one DetailSheet, or a full-page editor that replaces the page through an early return. Back
 * closes the sheet first, then the editor, then leaves. The body depends on status: transcribing,
 * failed and empty notes get a status view below the head zone, extracting notes get an extracting
 * view, and ready notes show audio, summary, body and transcript. Heading and transcript offsets
 * are measured as the content is laid out, and they feed the table-of-contents sheet, which
 * scrolls to them. Sheets, the TOC and the delete dialog are composed after the main Box, so they
 * draw over it.
 */
package ir.belrivel.notes.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.AudioStore
import ir.belrivel.notes.data.BodyEdits
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.OnboardingStore
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.capture.SwitchNoteTemplateCoroutine
import ir.belrivel.notes.ui.capture.deleteConfirmMessage
import ir.belrivel.notes.ui.components.AnchoredMenu
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.CopyTarget
import ir.belrivel.notes.ui.components.ExtractingStatusView
import ir.belrivel.notes.ui.components.FailedOrEmptyStatusView
import ir.belrivel.notes.ui.components.MdHeading
import ir.belrivel.notes.ui.components.MenuItem
import ir.belrivel.notes.ui.components.MultiSpeakerTourOverlay
import ir.belrivel.notes.ui.components.NoteAudioPlayer
import ir.belrivel.notes.ui.components.NoteCopySheet
import ir.belrivel.notes.ui.components.NoteShareSheet
import ir.belrivel.notes.ui.components.OutOfMinutesSheet
import ir.belrivel.notes.ui.components.PageHeaderButton
import ir.belrivel.notes.ui.components.PublishSheet
import ir.belrivel.notes.ui.components.RegenerateSheet
import ir.belrivel.notes.ui.components.Section
import ir.belrivel.notes.ui.components.ShareOptionsSheet
import ir.belrivel.notes.ui.components.SpeakerConversation
import ir.belrivel.notes.ui.components.SpeakerTourSeekStep
import ir.belrivel.notes.ui.components.SubpageHeader
import ir.belrivel.notes.ui.components.TemplateComposerSheet
import ir.belrivel.notes.ui.components.TocSheet
import ir.belrivel.notes.ui.components.TranscribingStatusView
import ir.belrivel.notes.ui.components.composeNoteForCopy
import ir.belrivel.notes.ui.components.speakerTourRenameStep
import ir.belrivel.notes.ui.components.tocRows
import ir.belrivel.notes.ui.editor.HeadingBlock
import ir.belrivel.notes.ui.editor.editableNoteBlocks
import ir.belrivel.notes.ui.screens.EditActionContent
import ir.belrivel.notes.ui.screens.HeadZone
import ir.belrivel.notes.ui.screens.HeadingOffsetsContent
import ir.belrivel.notes.ui.screens.NoteEditorScreen
import ir.belrivel.notes.ui.screens.SectionAction
import ir.belrivel.notes.ui.screens.SummaryContent
import ir.belrivel.notes.ui.screens.TranscriptEditorScreen
import ir.belrivel.notes.ui.screens.runSpeakerTour
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.upload.UploadQueue
import ir.belrivel.notes.util.jalaliLabel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** The sheets the note's page opens, one at a time. */
private enum class DetailSheet { Share, PrivateLink, Publish, Copy, Regenerate, OutOfMinutes, Template }

/**
 * A note's page: the head zone, then the processing status or the audio, summary, body and
 * transcript, with the sheets and editors they open. [onRecord] records more audio into an empty
 * or failed note; [onBuy] leads to the plans when minutes ran out.
 */
@Composable
fun NoteDetailScreen(
    vm: CaptureViewModel,
    noteId: String,
    onBack: () -> Unit,
    onRecord: (() -> Unit)? = null,
    onBuy: () -> Unit = {},
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val notes by vm.notes.collectAsState()
    val tagSuggestions by vm.tagSuggestions.collectAsState()
    val templates by vm.templates.collectAsState()
    val minutes by vm.minutesRemaining.collectAsState()
    val onboarding = remember { OnboardingStore(context) }
    // At most one sheet is open at a time; null means none, and opening one replaces any other.
    var sheet by remember { mutableStateOf<DetailSheet?>(null) }
    var editor by remember { mutableStateOf<NoteEditorTarget?>(null) }
    // Filled by createShare's onDone just before the sheet switches to PrivateLink.
    var shareUrl by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var retrying by remember { mutableStateOf(false) }
    var retryError by remember { mutableStateOf("") }
    var regenerating by remember { mutableStateOf(false) }
    // menuAt is where the ⋮ menu anchors, and null keeps it closed. moreAt follows the button's
    // position on every layout.
    var menuAt by remember { mutableStateOf<Offset?>(null) }
    var moreAt by remember { mutableStateOf(Offset.Zero) }
    var confirmDelete by remember { mutableStateOf(false) }
    var seekMs by remember { mutableStateOf<Int?>(null) }
    // seekKey grows with each seek request, so asking twice for the same time still reaches the
    // players as a new request.
    var seekKey by remember { mutableIntStateOf(0) }
    // Incremented to ask the speaker conversation to open its first rename.
    var renameSignal by remember { mutableIntStateOf(0) }
    var nameBounds by remember { mutableStateOf<Rect?>(null) }
    var rowBounds by remember { mutableStateOf<Rect?>(null) }
    val scroll = rememberScrollState()
    val contentCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Maps a heading's index to its y offset inside the scrolled content; the TOC reads it when a
    // row is picked.
    val headingOffsets = remember { mutableStateMapOf<Int, Float>() }
    val transcriptTop = remember { mutableStateOf<Float?>(null) }
    val tasksTop = remember { mutableStateOf(0f) }
    val tocCurrentKey = remember { mutableStateOf<String?>(null) }
    val tocOpen = remember { mutableStateOf(false) }
    // Values 1 and 2 show the overlay's rename and seek steps; other values show nothing. The
    // overlay's handlers move the step on to 2 or 3.
    val tourStep = remember { mutableStateOf(0) }
    val titleEditing = remember { mutableStateOf(false) }
    val titleDraft = remember { mutableStateOf("") }
    val titleWasFocused = remember { mutableStateOf(false) }
    val titleFocus = remember { FocusRequester() }
    val tagsEditing = remember { mutableStateOf(false) }
    val tagActionsFor = remember { mutableStateOf<String?>(null) }
    val tagEditFor = remember { mutableStateOf<String?>(null) }
    // Keyed on noteId, so opening another note in the same screen fetches again.
    LaunchedEffect(noteId) { vm.fetchNoteDetail(noteId); vm.refreshTagSuggestions(); vm.refreshTemplates() }
    BackHandler { if (sheet != null) sheet = null else if (editor != null) editor = null else onBack() }

    val note = notes.find { it.id == noteId }
    // While the note is not in the list yet, only the background is drawn. Nothing below runs,
    // including the analytics effect.
    if (note == null) {
        Box(Modifier.fillMaxSize().background(DirD.bg))
        return
    }
    // Keyed on noteId, so later updates to the note's status do not log the opening again.
    LaunchedEffect(noteId) { PostHogAnalytics.noteOpened(noteId, note.status.wire) }
    // Looked up again only when the source transcription id changes; null means no audio on this
    // device, which removes the players and seeking.
    val audio = remember(note.sourceTranscriptionId) { AudioStore.file(context, note.sourceTranscriptionId) }
    // Prefers the cleaned text and falls back to the raw text when the cleaned text is blank.
    val transcript = note.cleanedText.ifBlank { note.text }
    // Runs again when the multi-speaker state flips. The tour gets the note only when it has
    // several speakers, and gets whether this device has already seen the tour.
    LaunchedEffect(note.isMultiSpeaker()) {
        runSpeakerTour(
            !onboarding.hasSeenMultiSpeakerTour(), note.takeIf { it.isMultiSpeaker() },
            onboarding::markMultiSpeakerTourSeen, tourStep, transcriptTop, scroll,
        )
    }
    // An editor takes the whole page; its save ends with the editor closed, or open on a failure
    // (onError comes before onDone and clears saving).
    when (editor) {
        // The early return shows only the editor, so none of the page's state below is composed
        // while it is open; isSaving lets the editor show the save in progress.
        NoteEditorTarget.Document -> return NoteEditorScreen(note.bodyMd, isMarkdown = true, isSaving = saving,
            onSave = {
                saving = true
                vm.updateNoteBody(noteId, it, onError = { saving = false }, onDone = { if (saving) editor = null; saving = false })
            },
            onClose = { editor = null })
        // A successful transcript correction closes the editor and opens the Regenerate sheet.
        // useCleaned tells the model whether the edited text was the cleaned text or the raw one.
        NoteEditorTarget.Transcript -> return TranscriptEditorScreen(transcript, saving,
            onSave = {
                saving = true
                vm.correctNoteTranscript(noteId, it, useCleaned = note.cleanedText.isNotBlank(), onError = { saving = false },
                    onDone = {
                        if (saving) { editor = null; sheet = DetailSheet.Regenerate; PostHogAnalytics.noteRegenerateOffered() }
                        saving = false
                    })
            },
            onClose = { editor = null })
        null -> Unit
    }

    // Parsed again only when the body changes; only heading blocks are kept, with their text and
    // level.
    val headings = remember(note.bodyMd) {
        editableNoteBlocks(note.bodyMd).filterIsInstance<HeadingBlock>().map { MdHeading(it.text, it.level) }
    }
    val toc = tocRows(headings, 0, note.speakerCount)
    val template = templates.find { it.id == note.templateId }
    // Null when there is no audio file, which also makes the tour's rename step the last one.
    // Example: a tap at 12.5 s sets seekMs to 12500 and bumps seekKey.
    val seek: ((Double) -> Unit)? = audio?.let { { sec -> seekMs = (sec * 1000).toInt(); seekKey++ } }
    Box(Modifier.fillMaxSize().background(DirD.bg)) {
        Column(Modifier.fillMaxSize()) {
            SubpageHeader("", onBack) {
                PageHeaderButton(AppIcons.copy, "کپی", { sheet = DetailSheet.Copy })
                // The position in root plus the button's height puts the menu's anchor at the
                // button's bottom edge.
                Box(Modifier.onGloballyPositioned { moreAt = it.positionInRoot() + Offset(0f, it.size.height.toFloat()) }) {
                    PageHeaderButton(AppIcons.more, "بیشتر", { menuAt = moreAt })
                }
            }
            // The transcribing and failed / empty views fill and scroll by themselves: they take the page's
            // body below the head zone, outside its scrolling column.
            val wholePage = note.status == NoteStatus.Transcribing || note.status == NoteStatus.Failed || note.status == NoteStatus.Empty
            Column(
                (if (wholePage) Modifier else Modifier.weight(1f)).verticalScroll(scroll).onGloballyPositioned { contentCoords.value = it }
                    .padding(horizontal = Dimens.pad).padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(Dimens.gap),
            ) {
                HeadZone(
                    templateLabel = template?.name,
                    title = note.title,
                    titleEditing = titleEditing,
                    keyboard = LocalSoftwareKeyboardController.current,
                    titleDraft = titleDraft,
                    onTitleChange = { vm.renameNote(noteId, it) },
                    titleFocus = titleFocus,
                    titleWasFocused = titleWasFocused,
                    metaDate = jalaliLabel(note.createdAt),
                    speakerCount = note.speakerCount,
                    jozveHeadings = headings,
                    density = LocalDensity.current,
                    tocSectionRows = toc,
                    transcriptSectionTop = transcriptTop,
                    headingOffsets = headingOffsets,
                    scroll = scroll,
                    published = note.published != null,
                    onShare = { sheet = DetailSheet.Share },
                    tasksSectionTop = tasksTop,
                    tocCurrentKey = tocCurrentKey,
                    tocOpen = tocOpen,
                    onOpenTemplatePicker = { sheet = DetailSheet.Template },
                    regeneratingTemplate = regenerating,
                    noteTags = note.tags,
                    tagSuggestions = tagSuggestions,
                    onEditNoteTags = { vm.updateNoteTags(noteId, it) },
                    tagsEditing = tagsEditing,
                    tagActionsFor = tagActionsFor,
                    tagEditFor = tagEditFor,
                )
                // Whole-page statuses draw nothing here; their views are in the weighted Box
                // below.
                when (note.status) {
                    NoteStatus.Transcribing, NoteStatus.Failed, NoteStatus.Empty -> Unit
                    NoteStatus.Extracting -> ExtractingStatusView(transcript, audio, seekMs, seekKey)
                    NoteStatus.Ready -> {
                        audio?.let { NoteAudioPlayer(it, seekRequestMs = seekMs, seekRequestKey = seekKey) }
                        if (note.summary.isNotBlank()) Section("خلاصه") { SummaryContent(note.summary)() }
                        if (note.bodyMd.isNotBlank()) {
                            SectionTitle("یادداشت") {
                                Row {
                                    // The jozve action shows only when the note is not enhancing,
                                    // is eligible, and its template offers jozve.
                                    if (!note.enhancing && note.jozveEligibleBase && template?.offersJozve == true)
                                        SectionAction("ساخت جزوه", AppIcons.spark) { vm.generateJozve(noteId) }
                                    EditActionContent { editor = NoteEditorTarget.Document }()
                                }
                            }
                            if (note.enhancing) Text(jozveMessage(note.id), color = DirD.accent, style = AppType.snippet)
                            HeadingOffsetsContent(note.bodyMd, headingOffsets, contentCoords)()
                        }
                        if (transcript.isNotBlank()) {
                            // Records the transcript title's y offset against the content column,
                            // which TOC rows fall back to.
                            SectionTitle("متن کامل", Modifier.onGloballyPositioned { c ->
                                contentCoords.value?.let { transcriptTop.value = it.localPositionOf(c, Offset.Zero).y }
                            }) { EditActionContent { editor = NoteEditorTarget.Transcript }() }
                            SpeakerConversation(
                                note,
                                onRename = { vm.renameSpeaker(noteId, it) {} },
                                onSeek = seek,
                                onEdit = { i, text -> vm.updateNoteSegment(noteId, i, text) },
                                onNameBounds = { nameBounds = it },
                                onRowBounds = { rowBounds = it },
                                onRenameOpened = PostHogAnalytics::speakerRenameOpened,
                                openFirstRenameSignal = renameSignal,
                            )
                        }
                    }
                }
            }
            // Transcribing shows the transcribing view; failed and empty notes share one view,
            // told apart by isEmpty.
            if (wholePage) Box(Modifier.weight(1f).padding(horizontal = Dimens.pad)) {
                if (note.status == NoteStatus.Transcribing) TranscribingStatusView(audio, seekMs, seekKey)
                else FailedOrEmptyStatusView(
                    isEmpty = note.status == NoteStatus.Empty,
                    reason = note.failureReason,
                    audioFile = audio,
                    onRetry = {
                        retrying = true
                        vm.retryTranscription(noteId, onError = { retrying = false; retryError = it }, onSuccess = { retrying = false })
                    },
                    onRecord = onRecord?.let { record ->
                        { if (minutes == 0) sheet = DetailSheet.OutOfMinutes else { vm.setAppendTarget(noteId); record() } }
                    },
                    onDelete = { confirmDelete = true },
                    retrying = retrying,
                    error = retryError,
                )
            }
        }
        // The ⋮ menu, under its button: delete only.
        AnchoredMenu(menuAt, { menuAt = null }) {
            MenuItem(AppIcons.trash, "حذف یادداشت", tint = ChipKind.Fail) { menuAt = null; confirmDelete = true }
        }
        // The speaker tour: naming a speaker, then (with audio to seek) tapping a turn.
        val tourTarget = when (tourStep.value) { 1 -> nameBounds; 2 -> rowBounds; else -> null }
        if (tourTarget != null) MultiSpeakerTourOverlay(
            tourTarget,
            if (tourStep.value == 1) speakerTourRenameStep(isLast = seek == null) else SpeakerTourSeekStep,
            onTargetTap = { if (tourStep.value == 1) renameSignal++; tourStep.value = 3 },
            onConfirm = { tourStep.value = if (tourStep.value == 1 && seek != null) 2 else 3 },
            onSkip = { tourStep.value = 3 },
        )
    }

    // A key "h:N" scrolls to heading N's offset. Any other key, or a heading with no measured
    // offset, falls back to transcriptTop, and with no offset at all nothing scrolls. Example:
    // "h:3" uses headingOffsets[3].
    if (tocOpen.value) TocSheet(toc, tocCurrentKey.value, onSelect = { row ->
        tocCurrentKey.value = row.key
        val top = row.key.removePrefix("h:").toIntOrNull()?.let { headingOffsets[it] } ?: transcriptTop.value
        if (top != null) scope.launch { scroll.animateScrollTo(top.roundToInt()) }
    }, onDismiss = { tocOpen.value = false })

    val copy = { text: String -> clipboard.setText(AnnotatedString(text)) }
    // Sends plain text through the system chooser and logs the share as "send".
    val send = { text: String ->
        PostHogAnalytics.noteShared("send")
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }
    val close = { sheet = null }
    when (sheet) {
        DetailSheet.Share -> ShareOptionsSheet(
            published = note.published != null,
            onPublic = { sheet = DetailSheet.Publish },
            onDismiss = close,
            onPrivate = { vm.createShare(noteId, onDone = { shareUrl = it.url; sheet = DetailSheet.PrivateLink }) },
            publicEnabled = note.status == NoteStatus.Ready,
        )
        DetailSheet.PrivateLink -> NoteShareSheet(
            shareUrl,
            onCopy = { copy(shareUrl); PostHogAnalytics.noteShared("copy_link") },
            onShare = { send(shareUrl) },
            onRevoke = { vm.revokeShare(noteId); sheet = null },
            onDismiss = close,
        )
        DetailSheet.Publish -> PublishSheet(
            existingUrl = note.published?.url,
            existingName = note.published?.publisherName,
            onPublish = { name, onResult -> vm.publishNote(noteId, name, onDone = { onResult(it.url) }) },
            onCopy = { copy(it); PostHogAnalytics.noteShared("copy_public_link") },
            onShare = send,
            onUnpublish = { vm.unpublishNote(noteId); sheet = null },
            onDismiss = close,
            onRenamePublicLink = { base, onRenamed, onError -> vm.renameNoteSlug(noteId, base, onRenamed, onError) },
        )
        // The note copy needs a ready note, the raw text needs a transcript, and the summary needs
        // a summary. Choosing closes the sheet before copying.
        DetailSheet.Copy -> NoteCopySheet(
            noteEnabled = note.status == NoteStatus.Ready,
            rawEnabled = transcript.isNotBlank(),
            summaryEnabled = note.summary.isNotBlank(),
            notReady = note.status.inProgress,
            onSelect = { target ->
                sheet = null
                PostHogAnalytics.noteCopied(target.name.lowercase())
                copy(when (target) {
                    CopyTarget.Note -> composeNoteForCopy(note.title, note.summary, note.bodyMd, note.actionItems)
                    CopyTarget.RawText -> transcript
                    CopyTarget.Summary -> note.summary
                })
            },
            onDismiss = close,
        )
        DetailSheet.Regenerate -> RegenerateSheet(
            bodyEdited = BodyEdits.has(noteId),
            working = regenerating,
            onRegenerate = { regenerating = true; vm.regenerateNote(noteId, onDone = { regenerating = false; sheet = null }) },
            onDismiss = close,
        )
        DetailSheet.OutOfMinutes -> OutOfMinutesSheet(onDismiss = close, onBuy = { sheet = null; onBuy() })
        DetailSheet.Template -> {
            // Presets and the default template are collected only while this sheet is open.
            val presets by vm.blockPresets.collectAsState()
            val defaultId by vm.defaultTemplateId.collectAsState()
            TemplateComposerSheet(
                templates, presets, defaultId,
                title = "قالب یادداشت", subtitle = null, context = "note", currentId = note.templateId,
                confirmLabel = "ساخت دوباره با این قالب",
                onSave = { t, onError, onDone -> vm.saveComposedTemplate(t.edited, t.pickedId, t.body, onDone, onError) },
                onConfirm = { id ->
                    sheet = null
                    regenerating = true
                    scope.launch { SwitchNoteTemplateCoroutine(vm, noteId, id, onDone = { regenerating = false }, onError = { regenerating = false }).run() }
                },
                onDismiss = close,
            )
        }
        null -> Unit
    }
    // Deleting also drops the rest of a partial note's source held on this device, and says so.
    if (confirmDelete) ConfirmDialog(
        title = "حذف یادداشت؟",
        message = deleteConfirmMessage("این یادداشت حذف می‌شود.", holdsTail = UploadQueue.tailsOf(noteId).isNotEmpty()),
        confirmLabel = "حذف کن",
        onConfirm = { confirmDelete = false; vm.deleteNote(noteId, onDone = onBack) },
        onDismiss = { confirmDelete = false },
    )
}

/** A section's title with its action at the far end. */
@Composable
private fun SectionTitle(title: String, modifier: Modifier = Modifier, action: @Composable () -> Unit) {
    // SpaceBetween pushes the title to one end and the action to the other.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = DirD.ink, style = AppType.md)
        action()
    }
}
