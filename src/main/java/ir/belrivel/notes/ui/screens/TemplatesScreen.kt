/*
 * Shows a scrollable list of templates and lets the user create, edit or delete them through an
 * editor sheet and a confirm dialog. Local Compose state tracks which sheet or dialog is open, the
 * template being edited, and in-flight flags that block repeat taps and dismissal. Saves and
 * deletes go through the view model, whose callbacks reset those flags and either close the UI or
 * show an error message. A delete started from the sheet stores the sheet's close callback so the
 * sheet closes only after the delete succeeds.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.saveBodyOf
import ir.belrivel.notes.data.savedEventOf
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.SubpageHeader
import ir.belrivel.notes.ui.components.TemplateEditorSheet
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * «قالب‌ها» — the page listing templates. Each row opens an "edit template"
 * sheet; «+ قالب جدید» creates one. The selected template is only marked here
 * as the default, not changed.
 */
@Composable
fun TemplatesScreen(
    onBack: () -> Unit,
    templates: List<ApiClient.Template>,
    selectedId: String?,
    vm: CaptureViewModel,
) {
    // Editor state: a null editingTemplate means the sheet creates rather than edits, saving
    // blocks repeat submits and dismissal, and saveError is shown inside the sheet.
    var editorVisible by remember { mutableStateOf(false) }
    var editingTemplate by remember { mutableStateOf<ApiClient.Template?>(null) }
    var saving by remember { mutableStateOf(false) }
    var saveError by remember { mutableStateOf<String?>(null) }
    // Loading state and block presets come from the view model's flows, so the list and the sheet
    // recompose when they change.
    val loading by vm.templatesLoading.collectAsState()
    val blockPresets by vm.blockPresets.collectAsState()

    // Refresh the template list whenever the page opens.
    LaunchedEffect(Unit) { vm.refreshTemplates() }

    // Both openers clear saving and saveError so an error or spinner left by an earlier sheet
    // session does not carry over.
    fun openCreate() { editingTemplate = null; saveError = null; saving = false; editorVisible = true }
    fun openEdit(t: ApiClient.Template) { editingTemplate = t; saveError = null; saving = false; editorVisible = true }
    // Delete state: the confirm dialog is shown exactly while confirmDelete is non-null, and
    // deleting blocks repeat confirms and dismissal.
    var confirmDelete by remember { mutableStateOf<ApiClient.Template?>(null) }
    var deleteError by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf(false) }
    // Set when the delete is launched from the editor sheet; invoked after a
    // successful delete.
    var closeAfterDelete by remember { mutableStateOf<(() -> Unit)?>(null) }

    // Clears any earlier delete error and stores the optional close callback before setting
    // confirmDelete, which makes the dialog appear.
    fun openDeleteConfirm(t: ApiClient.Template, onDeleted: (() -> Unit)?) {
        deleteError = null
        closeAfterDelete = onDeleted
        confirmDelete = t
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(DirD.bg)) {
            SubpageHeader(title = "قالب‌ها", onBack = onBack)
            // The description sits flush against the header (no top padding).
            Text(
                "قالب تعیین می‌کند یادداشت چه شکلی داشته باشه.",
                modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 0.dp, bottom = 8.dp),
                color = DirD.ink2,
                style = AppType.sm.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp),
            )

            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A tile is marked as default only when its id equals selectedId; a null
                // selectedId marks none.
                templates.forEach { t ->
                    TemplateTile(t, selected = t.id == selectedId, onClick = { openEdit(t) })
                }
                // While loading with no templates yet, show a spinner instead of
                // the create button.
                if (loading && templates.isEmpty()) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 40.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = DirD.accent, strokeWidth = 2.dp)
                        Text("در حال بارگذاری…", color = DirD.ink2, style = AppType.sm)
                    }
                } else {
                    // Shown whenever the spinner is not, including during a refresh once templates
                    // are already listed.
                    Text(
                        "+ قالب جدید",
                        modifier = Modifier.fillMaxWidth().clip(Shapes.control).clickable { openCreate() }
                            .semantics { contentDescription = "قالب جدید" }
                            .padding(horizontal = 4.dp, vertical = 14.dp),
                        color = DirD.accent,
                        style = AppType.sm.copy(fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold),
                        maxLines = 1, softWrap = false,
                    )
                }
            }
        }
    }

    // The sheet title, submit label and creating flag all follow from whether editingTemplate is
    // null; onDelete is passed only for an existing template that is not built-in, otherwise null.
    if (editorVisible) {
        val editing = editingTemplate
        val sheetTitle = if (editing != null) "ویرایش قالب" else "قالب جدید"
        TemplateEditorSheet(
            title = sheetTitle,
            template = editing,
            presets = blockPresets,
            submitLabel = if (editing != null) "ذخیره" else "ساختن قالب",
            submitting = saving,
            error = saveError,
            onSubmit = { draft, closeSheet ->
                // Guard double-tap: ignore saves while one is in flight.
                if (!saving) {
                    // Set before the request so a second tap during the call is ignored by the
                    // guard above.
                    saving = true
                    saveError = null
                    val body = saveBodyOf(draft)
                    // On success, clears saving, logs the save event built from the draft, then
                    // closes the sheet.
                    fun done() { saving = false; PostHogAnalytics.templateSaved(savedEventOf(draft)); closeSheet() }
                    // On failure the sheet stays open and shows the server message, or the default
                    // text when the message is null.
                    fun fail(m: String?) { saving = false; saveError = m ?: "ذخیره نشد. دوباره تلاش کنید." }
                    // An existing template is updated by its id, otherwise a new one is created
                    // from the same body.
                    if (editing != null) vm.updateTemplate(editing.id, body, ::done, ::fail)
                    else vm.createTemplate(body, { done() }, ::fail)
                }
            },
            onDismiss = { if (!saving) editorVisible = false },
            creating = editing == null,
            onDelete = if (editing != null && !editing.isBuiltin) { { onDone -> openDeleteConfirm(editing, onDone) } } else null,
        )
    }

    // Tapping outside or dismissing does nothing while a delete is in flight, so the request's
    // callbacks always find the dialog still set.
    confirmDelete?.let { t ->
        Dialog(
            onDismissRequest = { if (!deleting) { confirmDelete = null; deleteError = null } },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // After a failed delete the error text replaces the normal message, and the user can
            // confirm again to retry.
            ConfirmDialog(
                title = "حذف قالب؟",
                message = deleteError ?: "این قالب حذف می‌شود.",
                confirmLabel = "حذف کن",
                destructive = true,
                onConfirm = {
                    if (!deleting) {
                        // Set before calling the view model so repeat confirms are ignored until
                        // onDone or onError runs.
                        deleting = true
                        // On success the dialog is closed, then the stored callback closes the
                        // editor sheet if the delete came from there, and it is cleared so a later
                        // delete from elsewhere does not reuse it; on error only deleting is
                        // reset.
                        vm.deleteTemplate(t.id,
                            onDone = { deleting = false; confirmDelete = null; deleteError = null; closeAfterDelete?.invoke(); closeAfterDelete = null },
                            onError = { m -> deleting = false; deleteError = m ?: "حذف نشد. دوباره تلاش کنید." })
                    }
                },
                onDismiss = { if (!deleting) { confirmDelete = null; deleteError = null } },
            )
        }
    }
}

/**
 * One clickable card row per template: its name takes the remaining width and is ellipsized to a
 * single line.
 */
@Composable
private fun TemplateTile(t: ApiClient.Template, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(Shapes.card).background(DirD.surface, Shapes.card)
            .border(1.dp, DirD.line, Shapes.card).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            t.name, modifier = Modifier.weight(1f),
            color = DirD.ink, style = AppType.sm.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The default badge appears only on the selected template.
        if (selected) Text("پیش‌فرض", color = DirD.accent, style = AppType.chip.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold), maxLines = 1, softWrap = false)
        // Trailing chevron showing that the row opens the editor.
        AppIcon(AppIcons.chevronL, 18.dp, DirD.ink3)
    }
}
