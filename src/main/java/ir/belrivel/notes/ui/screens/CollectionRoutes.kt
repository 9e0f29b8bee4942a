/*
 * Hosts the two collection routes over CaptureViewModel. The index collects the collection list,
 * refreshes it once on entry and opens a create sheet. The detail collects the open collection,
 * all notes and all collections, and layers its sheets over CollectionDetailScreen. Three
 * remembered values drive the detail: overlay picks at most one sheet or dialog, menuNote and
 * menuAt track the long-pressed note and where its menu sits, and unpublishing raises a separate
 * confirm. Every action is handed to the view model, usually after the sheet has closed, so
 * results come back through its flows or callbacks.
 */
package ir.belrivel.notes.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.data.MoveResult
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.moveMessage
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.CollectionUnpublishConfirm
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.components.AnchoredMenu
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.AppSheet
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.components.CollectionAddNotesSheet
import ir.belrivel.notes.ui.components.CollectionFormMode
import ir.belrivel.notes.ui.components.CollectionFormSheet
import ir.belrivel.notes.ui.components.CollectionPublishSheet
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.LocalToaster
import ir.belrivel.notes.ui.components.MenuItem
import ir.belrivel.notes.ui.components.OptionRow
import ir.belrivel.notes.ui.components.ShareOptionsSheet
import ir.belrivel.notes.ui.components.SheetHeader

/** The collections index with the sheet that creates a collection. */
@Composable
fun CollectionsIndexRoute(vm: CaptureViewModel, onBack: () -> Unit, onOpen: (ApiClient.Collection) -> Unit) {
    val collections by vm.collections.collectAsState()
    var creating by remember { mutableStateOf(false) }
    // Keyed on Unit, so the refresh runs when the route enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { vm.refreshCollections() }
    CollectionsIndexScreen(collections, onBack = onBack, onOpen = onOpen, onCreate = { creating = true })
    // The sheet is dropped before createCollection runs and onDone is empty, so the new collection
    // reaches the list only through the collections flow.
    if (creating) CollectionFormSheet(
        CollectionFormMode.Create,
        onSubmit = { title, intro -> creating = false; vm.createCollection(title, intro, onDone = {}) },
        onDismiss = { creating = false },
    )
}

/** Which sheet or dialog the collection detail shows over itself. */
private enum class CollectionOverlay { Edit, Delete, AddNotes, Share, Publish, Move }

/** The open collection with its sheets: edit, delete, add notes, share and publish, and a note's
 * long-press menu: move to another collection (through a sheet of the others) or remove. */
@Composable
fun CollectionDetailRoute(
    vm: CaptureViewModel,
    onBack: () -> Unit,
    onOpenNote: (Note) -> Unit,
    onRecord: () -> Unit,
    onImport: () -> Unit,
) {
    val collection by vm.openCollection.collectAsState()
    val notes by vm.notes.collectAsState()
    val collections by vm.collections.collectAsState()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val toaster = LocalToaster.current
    var overlay by remember { mutableStateOf<CollectionOverlay?>(null) }
    // Kept as a MutableState object rather than a delegated var because the state itself is handed
    // to CollectionUnpublishConfirm below, which can then reset it.
    val unpublishing = remember { mutableStateOf(false) }
    // The long-pressed note stays through the move sheet; the offset only while its menu is open.
    var menuNote by remember { mutableStateOf<Note?>(null) }
    var menuAt by remember { mutableStateOf<Offset?>(null) }
    Box(Modifier.fillMaxSize()) {
        // Drawn first so that the menu and overlays below paint over it in the same Box. Removing
        // a note from its row goes straight to the view model without confirmation, and only when
        // a collection is open.
        CollectionDetailScreen(
            collection,
            onBack = onBack,
            onOpenNote = onOpenNote,
            onEdit = { overlay = CollectionOverlay.Edit },
            onDelete = { overlay = CollectionOverlay.Delete },
            onAddNote = { overlay = CollectionOverlay.AddNotes },
            onRemoveNote = { note -> collection?.let { vm.removeNoteFromCollection(it.id, note.id) } },
            onShare = { overlay = CollectionOverlay.Share },
            onNoteMenu = { note, offset -> menuNote = note; menuAt = offset },
            menuNoteId = menuNote?.id,
        )
        // Until a collection is open the screen draws alone: no menu, overlay or unpublish confirm
        // appears, and every lambda below can use c without a null check.
        val c = collection ?: return@Box
        val close = { overlay = null }
        // Dismissing the menu clears both the anchor and the note. Choosing move clears only the
        // anchor, so the Move overlay can still read menuNote.
        AnchoredMenu(menuAt, { menuAt = null; menuNote = null }) {
            MenuItem(AppIcons.collection, "انتقال به مجموعهٔ دیگر") { menuAt = null; overlay = CollectionOverlay.Move }
            MenuItem(AppIcons.trash, "حذف از این مجموعه", ChipKind.Fail) {
                menuAt = null; menuNote?.let { vm.removeNoteFromCollection(c.id, it.id) }; menuNote = null
            }
        }
        when (overlay) {
            CollectionOverlay.Edit -> CollectionFormSheet(
                CollectionFormMode.Edit, c.title, c.intro.orEmpty(),
                onSubmit = { title, intro -> close(); vm.updateCollection(c.id, title, intro) },
                onDismiss = close,
            )
            // onBack is passed as onDone, so the screen is left when the view model reports the
            // deletion, not at the moment of confirming.
            CollectionOverlay.Delete -> ConfirmDialog(
                title = "حذف مجموعه؟",
                message = "این مجموعه حذف می‌شود؛ یادداشت‌هایش سر جایشان می‌مانند.",
                confirmLabel = "حذف کن",
                onConfirm = { close(); vm.deleteCollection(c.id, onDone = onBack) },
                onDismiss = close,
            )
            // Offers only notes whose id is not yet in the collection: with notes 1, 2 and 3, and
            // the collection holding 2, the sheet lists 1 and 3. Before recording or importing,
            // the collection id is set on the view model as the target.
            CollectionOverlay.AddNotes -> CollectionAddNotesSheet(
                notes.filter { n -> c.notes.none { it.id == n.id } },
                onRecord = { close(); vm.setCollectionTarget(c.id); onRecord() },
                onImport = { close(); vm.setCollectionTarget(c.id); onImport() },
                onAddExisting = { ids -> close(); vm.addNotesToCollection(c.id, ids) },
                onDismiss = close,
            )
            // Choosing public replaces this overlay with Publish without closing first, so only
            // one sheet is up at a time.
            CollectionOverlay.Share -> ShareOptionsSheet(
                published = c.published != null,
                onPublic = { overlay = CollectionOverlay.Publish },
                onDismiss = close,
                privateEnabled = false,
            )
            // A successful publish passes the result's url to the sheet. Copy puts text on the
            // clipboard, and share sends it as plain text through the system chooser. Unpublish
            // closes this sheet before raising the confirm.
            CollectionOverlay.Publish -> CollectionPublishSheet(
                c,
                onPublish = { name, onOk, onErr -> vm.publishCollection(c.id, name, { onOk(it.url) }, onErr) },
                onCopy = { clipboard.setText(AnnotatedString(it)) },
                onShare = { url ->
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                    context.startActivity(Intent.createChooser(send, null))
                },
                onUnpublish = { close(); unpublishing.value = true },
                onDismiss = close,
            )
            // Reached from the long-press menu, which leaves menuNote set. endMove clears the
            // overlay and the note together, so the row's highlight (menuNoteId) ends with the
            // sheet.
            CollectionOverlay.Move -> menuNote?.let { note ->
                val endMove = { close(); menuNote = null }
                AppSheet(onDismiss = endMove) { sheetClose ->
                    SheetHeader("انتقال به مجموعه", onClose = { sheetClose(endMove) })
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Every collection except the current one is a target. A tap closes the
                        // sheet before the move starts. The result becomes a toast only when
                        // moveMessage returns text, and the tick shows only for MoveResult.Moved.
                        collections.filter { it.id != c.id }.forEach { target ->
                            OptionRow(target.title, icon = AppIcons.collection, onClick = {
                                sheetClose(endMove)
                                vm.moveNoteToCollection(c.id, target.id, note.id) { result ->
                                    moveMessage(result, target.title)?.let { toaster.show(it, tick = result is MoveResult.Moved) }
                                }
                            })
                        }
                    }
                }
            }
            null -> Unit
        }
        // The confirm sits outside the overlay switch, so it stays up after the Publish sheet has
        // closed. CollectionUnpublishConfirm is called and its result is invoked at once, with the
        // navigation bar's bottom inset.
        if (unpublishing.value) {
            val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
            CollectionUnpublishConfirm(bottomInset, vm, c, toaster, unpublishing)()
        }
    }
}
