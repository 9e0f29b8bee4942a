/*
 * Renders the task screen: a header with search and filter buttons, an optional search field,
 * optional status and tag chips, a scrolling list of task rows with an add row, the tab bar, and a
 * delete confirmation dialog. The status filter, selected tag, pending deletion and tab bar bounds
 * are held with remember, while search visibility, filter-panel visibility and the query use
 * rememberSaveable. On each recomposition filterTasks receives the tasks, filter, tag and query,
 * and its result decides which rows render. Toggles, edits, creation and confirmed deletion are
 * only passed up through the callbacks, so the list changes only when the caller supplies new
 * tasks.
 */
package ir.belrivel.notes.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.data.Task
import ir.belrivel.notes.ui.screenEnter
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.components.CircleIconButton
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.PageHeader
import ir.belrivel.notes.ui.components.PageHeaderButton
import ir.belrivel.notes.ui.components.Tab
import ir.belrivel.notes.ui.components.TabBar
import ir.belrivel.notes.ui.components.TaskCreateRow
import ir.belrivel.notes.ui.components.TaskRow
import ir.belrivel.notes.ui.components.TaskRowPosition
import ir.belrivel.notes.ui.components.TaskRowVariant
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD

/** Bottom inset for the task list's scroll content. */
private val TaskListFabInset = 24.dp

/**
 * Only tasks, onToggle, onOpenNote, onSwitchToNotes, onRecord and onAccount are required. The
 * other callbacks default to no-ops and the tag lists to empty, so a caller that omits tags gets
 * no tag chips, and one that omits onCreate gets an add row whose additions reach a no-op.
 */
@Composable
fun TasksLiveScreen(
    tasks: List<Task>,
    onToggle: (Task) -> Unit,
    onOpenNote: (String) -> Unit,
    onSwitchToNotes: () -> Unit,
    onRecord: () -> Unit,
    onAccount: () -> Unit,
    onChat: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    suggestedTags: List<String> = emptyList(),
    tags: List<String> = emptyList(),
    onEditText: (id: String, text: String) -> Unit = { _, _ -> },
    onEditTags: (id: String, tags: List<String>) -> Unit = { _, _ -> },
    onDelete: (Task) -> Unit = {},
    onCreate: (text: String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The status filter starts at Open. It, the selected tag and the pending deletion use remember
    // rather than rememberSaveable, so they return to their defaults if the screen is recreated,
    // for example on rotation, while the search and filter-panel state below survives.
    var filter by remember { mutableStateOf(TaskFilter.Open) }
    var selectedTag by remember { mutableStateOf<String?>(null) }
    var taskToDelete by remember { mutableStateOf<Task?>(null) }
    // Filled by the tab bar's onBoundsMeasured callback below, and its top edge is handed to every
    // task row.
    var tabBarBounds by remember { mutableStateOf<Rect?>(null) }

    var searchOpen by rememberSaveable { mutableStateOf(false) }
    var filterOpen by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }

    // Back is intercepted only while search or the filter panel is open. One press closes search
    // and clears its query, and a second press closes the panel. With both open, two presses are
    // needed before the handler turns off and back goes elsewhere.
    BackHandler(enabled = searchOpen || filterOpen) {
        if (searchOpen) {
            query = ""
            searchOpen = false
        } else {
            filterOpen = false
        }
    }

    // The chips stay visible while any non-default choice is active, even with the panel closed.
    // For example, filterOpen false with filter Done still shows them, so the active filter can be
    // seen and undone. The filter button's highlight uses the same flag.
    val showChips = filterOpen || filter != TaskFilter.Open || selectedTag != null

    // Recomputed on every recomposition without remember, from the full task list and all three
    // criteria.
    val filtered = filterTasks(tasks, filter, selectedTag, query)
    // The add row appears only outside Done, with a blank query and no tag selected. A query of
    // only spaces counts as blank here, so it does not hide the add row.
    val showCreateRow = filter != TaskFilter.Done && query.isBlank() && selectedTag == null

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(DirD.bg)
                .imePadding(),
            verticalArrangement = Arrangement.Top
        ) {
            PageHeader(
                title = "کارها",
                actions = {
                    if (!searchOpen) {
                        // Both header buttons are hidden while search is open. The search row's
                        // close button and back are then the ways out.
                        PageHeaderButton(
                            icon = AppIcons.search,
                            label = "جستجو",
                            onClick = { searchOpen = true }
                        )
                        // Toggles the panel. If a non-default filter or tag is active, closing the
                        // panel still leaves the chips shown, because showChips stays true.
                        PageHeaderButton(
                            icon = AppIcons.filter,
                            label = "فیلتر",
                            onClick = { filterOpen = !filterOpen },
                            isOn = showChips
                        )
                    }
                }
            )

            // Search row with close button
            if (searchOpen) {
                // The requester is created each time the search row enters composition, and
                // LaunchedEffect(Unit) runs at that point, so every opening of search puts focus
                // in the field.
                val searchFocusRequester = remember { FocusRequester() }
                LaunchedEffect(Unit) { searchFocusRequester.requestFocus() }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = Dimens.pad, end = Dimens.pad, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    AppIcon(AppIcons.search, size = 20.dp, tint = DirD.ink2)
                    // postHogMask marks the typed query for masking in PostHog session recordings.
                    BasicTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(searchFocusRequester)
                            .postHogMask(),
                        textStyle = AppType.body.copy(color = DirD.ink),
                        singleLine = true,
                        cursorBrush = SolidColor(DirD.accent),
                        decorationBox = { inner ->
                            if (query.isEmpty()) {
                                // The placeholder shows only while the query is empty. It is drawn
                                // before inner(), so the real text field sits on top of it.
                                Text("جستجو در کارها…", color = DirD.ink3, style = AppType.body)
                            }
                            inner()
                        }
                    )
                    // Clears the query as well as closing, matching the back handler. Reopening
                    // search therefore starts empty, and the list is no longer narrowed by text.
                    CircleIconButton(
                        icon = AppIcons.close,
                        size = 36.dp,
                        iconSize = 18.dp,
                        onClick = { query = ""; searchOpen = false }
                    )
                }
            }

            // Filter chips and tag row
            if (showChips) {
                // Scrolls horizontally because the chip count grows with the number of tags.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(start = Dimens.pad, end = Dimens.pad, bottom = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A status chip leaves the selected tag unchanged, so the status and tag
                    // filters combine.
                    Chip(
                        text = "باز",
                        kind = if (filter == TaskFilter.Open) ChipKind.Solid else ChipKind.Default,
                        onClick = { filter = TaskFilter.Open })
                    Chip(
                        text = "انجام‌شده",
                        kind = if (filter == TaskFilter.Done) ChipKind.Solid else ChipKind.Default,
                        onClick = { filter = TaskFilter.Done })
                    Chip(
                        text = "همه",
                        kind = if (filter == TaskFilter.All) ChipKind.Solid else ChipKind.Default,
                        onClick = { filter = TaskFilter.All })
                    // The divider and tag chips appear only when the caller passes tags.
                    if (tags.isNotEmpty()) {
                        Box(
                            modifier = Modifier
                                .padding(horizontal = 4.dp)
                                .width(1.dp)
                                .height(20.dp)
                                .background(DirD.line)
                        )
                        // Clears the tag filter and is never drawn solid. A tag set from a row
                        // through onFilterTag that is not in tags leaves no chip highlighted,
                        // though the chips stay visible.
                        Chip(
                            text = "همه برچسب‌ها",
                            kind = ChipKind.Default,
                            onClick = { selectedTag = null })
                        // Tapping the tag that is already selected keeps it selected. Only the
                        // all-tags chip clears the tag.
                        tags.forEach { t ->
                            Chip(
                                text = t,
                                kind = if (selectedTag == t) ChipKind.Solid else ChipKind.Default,
                                onClick = { selectedTag = t })
                        }
                    }
                }
            }

            // weight(1f) gives the list the space between the chips and the tab bar. The bottom
            // padding comes before verticalScroll, so it shrinks the scroll viewport itself by
            // TaskListFabInset rather than adding space after the last row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .screenEnter(Unit)
                    .padding(bottom = TaskListFabInset)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Dimens.pad, vertical = 2.dp),
                verticalArrangement = Arrangement.Top
            ) {
                // The message shows only when nothing matches and the add row is hidden. That
                // happens under Done, with a non-blank query, or with a tag selected. The wording
                // depends only on whether the query is blank, so an empty Done or tag result uses
                // the query-blank text.
                if (filtered.isEmpty() && !showCreateRow) {
                    Text(
                        text = if (query.isBlank()) "کاری نیست." else "چیزی پیدا نشد.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 40.dp),
                        color = DirD.ink3,
                        textAlign = TextAlign.Center,
                        style = AppType.body.copy(fontSize = 14.sp)
                    )
                } else {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                        verticalArrangement = Arrangement.Top
                    ) {
                        filtered.forEachIndexed { index, task ->
                            val position = when {
                                showCreateRow -> TaskRowPosition.First
                                filtered.size == 1 -> TaskRowPosition.Single
                                index == filtered.lastIndex -> TaskRowPosition.Last
                                else -> TaskRowPosition.Middle
                            }
                            // onOpenNote is null for a task without a noteId. fabTop stays
                            // null until the tab bar first reports its bounds.
                            TaskRow(
                                task = task,
                                onToggle = { onToggle(task) },
                                onOpenNote = task.noteId?.let { noteId -> { onOpenNote(noteId) } },
                                onEditText = { newText -> onEditText(task.id, newText) },
                                onEditTags = { newTags -> onEditTags(task.id, newTags) },
                                onDelete = { taskToDelete = task },
                                onRecord = onRecord,
                                onAccount = onAccount,
                                tagSuggestions = suggestedTags,
                                variant = TaskRowVariant.Stacked,
                                onFilterTag = { tg -> selectedTag = tg },
                                position = position,
                                fabTop = tabBarBounds?.top
                            )
                        }
                        // The add row is drawn after the tasks, at the end of the list, and hands
                        // the entered text straight to onCreate.
                        if (showCreateRow) {
                            TaskCreateRow(onAdd = onCreate)
                        }
                    }
                }
            }

            // The reported bounds feed fabTop for each task row.
            TabBar(
                active = Tab.Tasks,
                onNotes = onSwitchToNotes,
                onRecord = onRecord,
                onChat = onChat,
                onAccount = onAccount,
                onSettings = onOpenSettings,
                onBoundsMeasured = { tabBarBounds = it }
            )
        }

        // Set by a row's onDelete, so each delete goes through this dialog first. Confirm clears
        // the pending task before calling onDelete, and dismissing clears it without deleting.
        taskToDelete?.let { task ->
            ConfirmDialog(
                title = "حذف کار؟",
                message = "این کار حذف می‌شود.",
                confirmLabel = "بله، حذف کن",
                onConfirm = {
                    taskToDelete = null
                    onDelete(task)
                },
                onDismiss = { taskToDelete = null },
            )
        }
    }
}
