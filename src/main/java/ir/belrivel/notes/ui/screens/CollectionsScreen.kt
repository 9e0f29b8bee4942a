/*
 * Renders a collection's detail page: a header with the title and note count, then a spinner while
 * the collection is null, an empty-state hint, or a scrolling list of member notes, with a bottom
 * action bar. Two local flags drive the screen: one opens the header's overflow menu, and the
 * other switches on management mode, where each row loses its tap and long-press handling and
 * gains a trash button. Actions that change data are handed to the caller's callbacks, so the list
 * changes only when a new collection is passed in. MemberRow picks, for each note, between a full
 * NoteCard and the status row used for notes that are not Ready.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.posthog.android.replay.PostHogMaskModifier.postHogMask

import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.noteSnippet
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.components.CircleIconButton
import ir.belrivel.notes.ui.components.ActionBar
import ir.belrivel.notes.ui.components.MenuItem
import ir.belrivel.notes.ui.components.NoteCard
import ir.belrivel.notes.ui.components.NoteStateRow
import ir.belrivel.notes.ui.components.Scrim
import ir.belrivel.notes.ui.components.SubpageHeader
import ir.belrivel.notes.ui.components.longPressMenu
import ir.belrivel.notes.ui.components.menuShadow
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.clockLabel
import ir.belrivel.notes.util.fa
import ir.belrivel.notes.util.jalaliLabel

/** صفحهٔ محتوای مجموعه: فهرست یادداشت‌ها + حالت مدیریت. */
@Composable
fun CollectionDetailScreen(
    collection: ApiClient.Collection?,
    onBack: () -> Unit,
    onOpenNote: (Note) -> Unit,
    onEdit: () -> Unit = {},              // «ویرایش نام و توضیح» در منوی ⋮
    onDelete: () -> Unit = {},            // «حذف مجموعه» در منوی ⋮
    onAddNote: () -> Unit = {},           // نوار پایین
    onRemoveNote: (Note) -> Unit = {},    // حذف عضو در حالت مدیریت
    onShare: () -> Unit = {},             // دکمهٔ دوم نوار پایین
    onNoteMenu: (Note, Offset) -> Unit = { _, _ -> },
    menuNoteId: String? = null,
) {
    // This flag has no key, so it is not reset when the collection changes; only its own menu
    // items and the scrim close it.
    var menuOpen by remember { mutableStateOf(false) }
    // This flag is keyed on the collection id, so it resets to false when another collection is
    // shown and also when loading finishes, because the key changes from null to the id.
    var editing by remember(collection?.id) { mutableStateOf(false) }  // حالت مدیریت
    // The outer Box lets the overflow menu and its scrim be drawn on top of the page column.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(DirD.bg)) {
            // The subtitle is null while the collection is loading; after that it shows the size
            // of the notes list.
            SubpageHeader(
                title = collection?.title ?: "مجموعه",
                onBack = onBack,
                subtitle = collection?.let { fa(it.notes.size) + " یادداشت" },
            ) {
                // The header's trailing slot shows either the Done pill or the ⋮ button, never
                // both, so the overflow menu cannot be opened during management mode.
                if (editing) {
                    // «پایان»: خروج از حالت مدیریت.
                    Box(
                        Modifier.clip(Shapes.pill).clickable { editing = false }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "پایان", style = AppType.button.copy(fontSize = 14.sp),
                            color = DirD.accent,
                        )
                    }
                } else {
                    // This only sets the flag; the menu itself is drawn by the overlay block
                    // further down.
                    CircleIconButton(AppIcons.more) { menuOpen = true }
                }
            }
            // A null collection is treated as the loading state, and no action bar is shown until
            // it arrives.
            if (collection == null) {
                // weight(1f) gives the spinner all the height under the header, so it sits centred
                // in that space.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = DirD.accent)
                }
            } else {
                // The weight makes the list fill the space between the header and the action bar.
                // The scroll is applied before the padding, so the padding scrolls along with the
                // content.
                Column(
                    Modifier.weight(1f).fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(start = 8.dp, top = 4.dp, end = 8.dp, bottom = 20.dp)
                        .navigationBarsPadding(),
                ) {
                    // The intro is shown only when it is non-null and not blank, so an intro made
                    // only of spaces is skipped.
                    collection.intro?.takeIf { it.isNotBlank() }?.let { intro ->
                        Text(
                            intro, style = AppType.sm.copy(fontSize = 13.sp, lineHeight = 25.sp),
                            // متن کاربر: در ضبط جلسهٔ PostHog پوشانده می‌شود.
                            modifier = Modifier
                                .padding(horizontal = 12.dp).padding(bottom = 8.dp)
                                .postHogMask(),
                            color = DirD.ink2,
                        )
                    }
                    // A loaded but empty collection shows two hint lines instead of rows; the
                    // action bar below still appears, so notes can be added.
                    if (collection.notes.isEmpty()) {
                        Column(
                            Modifier.fillMaxWidth().padding(top = 32.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                "این مجموعه خالی است.",
                                style = AppType.sm, color = DirD.ink2,
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                            )
                            Text(
                                "یک یادداشت جدید ثبت کن یا از یادداشت‌های موجود اضافه کن.",
                                style = AppType.sm, color = DirD.ink3,
                                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                            )
                        }
                    } else {
                        // Rows are built with forEach inside a scrolling Column rather than a lazy
                        // list, so every member is composed at once.
                        collection.notes.forEach { note ->
                            if (editing) {
                                // MemberRow takes the remaining width through weight, leaving a
                                // 40dp trash target at the end of the row.
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Box(Modifier.weight(1f)) {
                                        // A plain Modifier is passed here, so in management mode
                                        // the card has no tap or long-press; only the trash button
                                        // reacts.
                                        MemberRow(note, Modifier)
                                    }
                                    Box(
                                        Modifier.size(40.dp).clip(CircleShape)
                                            .clickable { onRemoveNote(note) },
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        AppIcon(AppIcons.trash, 20.dp, DirD.ink3)
                                    }
                                }
                            } else {
                                // Both the outer clickable and the long-press handler's onTap send
                                // a tap to onOpenNote.
                                NoteStateRow(note, Modifier.clickable { onOpenNote(note) }) {
                                    // isMenuOpen is true only for the note whose id equals
                                    // menuNoteId. MemberRow passes it to the card's dragging flag,
                                    // marking the card whose menu is open.
                                    MemberRow(
                                        note,
                                        Modifier.longPressMenu(
                                            note.id,
                                            onOpen = { offset -> onNoteMenu(note, offset) },
                                            onTap = { onOpenNote(note) },
                                        ),
                                        isMenuOpen = menuNoteId == note.id,
                                    )
                                }
                            }
                        }
                    }
                }
                // نوار پایین: افزودن یادداشت و دکمهٔ دوم.
                ActionBar {
                    // The add and share callbacks are passed through unchanged.
                    CollectionActionBar(onAddNotes = onAddNote, onShare = onShare)
                }
            }
        }

        // This block is declared after the Column inside the Box, so the scrim and menu draw above
        // the page; tapping the scrim closes the menu.
        if (menuOpen) {
            Scrim(onDismiss = { menuOpen = false })
            // AbsoluteAlignment.TopLeft and absoluteOffset ignore layout direction, so even in
            // right-to-left layout the menu stays 14dp from the physical left edge and 84dp from
            // the top.
            Column(
                Modifier.align(AbsoluteAlignment.TopLeft).absoluteOffset(x = 14.dp, y = 84.dp)
                    .width(232.dp).menuShadow(Shapes.md)
                    .clip(Shapes.md).background(DirD.surface, Shapes.md)
                    .border(1.dp, DirD.line, Shapes.md).padding(6.dp),
            ) {
                // Each item clears menuOpen before calling its callback, so the menu does not stay
                // open after the action.
                MenuItem(AppIcons.edit, "ویرایش نام و توضیح") {
                    menuOpen = false; onEdit()
                }
                // حالت مدیریت فقط وقتی مجموعه عضو دارد.
                collection?.takeIf { it.notes.isNotEmpty() }?.let {
                    // This item is also hidden while the collection is still null, because takeIf
                    // runs on the nullable value.
                    MenuItem(AppIcons.grip, "مدیریت یادداشت‌ها") { menuOpen = false; editing = true }
                }
                // Delete is tinted with ChipKind.Fail. It closes the menu and calls onDelete
                // directly, with no confirmation step on this screen.
                MenuItem(AppIcons.trash, "حذف مجموعه", tint = ChipKind.Fail) { menuOpen = false; onDelete() }
            }
        }
    }
}

@Composable
private fun MemberRow(note: Note, modifier: Modifier = Modifier, isMenuOpen: Boolean = false) {
    // Any status other than Ready takes this branch. The caller's modifier is still applied here,
    // but isMenuOpen is not used, so a non-ready row never shows the open-menu look.
    if (note.status != NoteStatus.Ready) {
        // یادداشت آماده نیست: نمایش وضعیت با NoteStateRow.
        NoteStateRow(note, modifier) { }
        return
    }
    // A blank title falls back to typeLabel, so an untitled note shows its type both as the title
    // and as the tag. Time and date both come from createdAt, and partial is true whenever
    // note.partial is non-null.
    NoteCard(
        title = note.title.ifBlank { note.typeLabel },
        tag = note.typeLabel,
        category = note.categoryLabel,
        summary = noteSnippet(note),
        time = clockLabel(note.createdAt),
        date = jalaliLabel(note.createdAt),
        tags = note.tags,
        modifier = modifier,
        dragging = isMenuOpen,
        partial = note.partial != null,
    )
}
