/*
 * Builds a template composer shown in a bottom sheet. The sheet creates one TemplateComposerState
 * and shares it with the content and the footer, so picking a chip, editing the form and
 * confirming all act on the same draft. Every way of closing the sheet goes through a single
 * unsaved-edits prompt, and while a save runs the sheet cannot be closed. The content lists
 * ready-made and user templates as chips, then shows either a short summary or, while customizing,
 * a status line above the full form. The footer reads the same draft to show a notice, an error
 * and a confirm button that is disabled whenever a block reason exists.
 */
package ir.belrivel.notes.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.blockReason
import ir.belrivel.notes.data.draftFromTemplate
import ir.belrivel.notes.data.draftSummary
import ir.belrivel.notes.data.emptyDraft
import ir.belrivel.notes.data.isChanged
import ir.belrivel.notes.data.isReadyMade
import ir.belrivel.notes.data.saveNotice
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.templates.BlockUndoSnackbar
import ir.belrivel.notes.ui.components.templates.LocalBlockUndoHost
import ir.belrivel.notes.ui.components.templates.TemplateForm
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * Fixed colours for the "changed" badge in StatusLine, outside the DirD palette.
 */
private val ChangedBg = Color(0xFFFFF1E2)
private val ChangedInk = Color(0xFF8A4B08)

/**
 * Composer in a guarded bottom sheet: tapping the scrim, back or the header's
 * close asks before discarding edits. Dragging is disabled while there are
 * unsaved edits or a save is running; the composer body is [TemplateComposerContent].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplateComposerSheet(
    templates: List<ApiClient.Template>,
    presets: List<BlockPreset>,
    defaultId: String?,
    title: String,
    subtitle: String?,
    context: String,
    currentId: String?,
    confirmLabel: String,
    onSave: (ComposedTemplate, () -> Unit, (String) -> Unit) -> Unit,
    onConfirm: (id: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The state is created once here; templates that arrive later are handled inside
    // rememberTemplateComposerState, not by recreating the state.
    val state = rememberTemplateComposerState(templates, presets, defaultId, currentId)

    // askDiscard shows the prompt. leaving records that the user already chose to go, so the hide
    // check below stops asking again.
    var askDiscard by remember { mutableStateOf(false) }
    var leaving by remember { mutableStateOf(false) }
    // Only moves to Hidden are checked. The lambda is remembered against state but reads saving
    // and dirty each time it runs. Example: with edits, no save running and leaving false, a
    // drag-to-hide sets askDiscard and returns false, so the sheet stays. After Discard sets
    // leaving, the same hide returns true.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = remember(state) {
        { value: SheetValue ->
            when {
                // Expanding or any other non-hiding move is never blocked.
                value != SheetValue.Hidden -> true
                // A save is in flight: keep the sheet.
                state.saving -> false
                // Nothing to lose, or the user has already confirmed leaving.
                !state.dirty || leaving -> true
                else -> { askDiscard = true; false }
            }
        }
    })
    // Ignored while a save is in flight.
    val dismiss = remember(state, onDismiss) { { if (!state.saving) onDismiss() } }

    // Drag is turned off whenever there are edits or a save is running, and confirmValueChange
    // still guards the hide. close takes the action to run on the way out, so discard and confirm
    // each pass their own callback.
    AppSheet(dismiss, sheetState, dragEnabled = !state.dirty && !state.saving) { close ->
        BackHandler(enabled = state.dirty && !state.saving && !askDiscard) { askDiscard = true }
        // One prompt for every way out — scrim, back, and the header's X/Cancel.
        if (askDiscard) UnsavedTemplateDialog(
            onKeepEditing = { askDiscard = false },
            onDiscard = { askDiscard = false; leaving = true; close(onDismiss) },
        )

        // The header's close does nothing during a save. With edits it opens the prompt, and
        // without edits it closes at once.
        SheetHeader(
            title = title,
            onClose = { if (!state.saving) { if (state.dirty) askDiscard = true else close(onDismiss) } },
            subtitle = subtitle,
        )
        // Form scrolls within the leftover room (fill = false keeps the sheet from
        // stretching); the undo snackbar floats over it.
        Box(Modifier.weight(1f, fill = false), Alignment.TopStart) {
            // The form scrolls inside the weighted Box, so the footer stays in view below it.
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 8.dp)) {
                TemplateComposerContent(state, templates, presets, defaultId)
            }
            // Declared after the form, so it draws on top of it at the bottom of the Box.
            BlockUndoSnackbar(state.undoHost, Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp))
        }
        // The first padding shifts the drawing area down, so the hairline sits 12dp below the form
        // and the second padding leaves 12dp above the footer.
        Column(Modifier.fillMaxWidth().padding(top = 12.dp).topHairline().padding(top = 12.dp)) {
            TemplateComposerFooter(state, templates, confirmLabel) {
                // On success the state hands back the saved id. leaving is set first so the dirty
                // check in confirmValueChange lets the hide through, and then the id reaches
                // onConfirm as the sheet closes.
                state.confirm(templates, context, onSave) { id -> leaving = true; close { onConfirm(id) } }
            }
        }
    }
}

/**
 * Composer state seeded from the current (or default) template; seeded once more
 * when templates arrive after the first composition.
 */
@Composable
fun rememberTemplateComposerState(
    templates: List<ApiClient.Template>,
    presets: List<BlockPreset>,
    defaultId: String?,
    currentId: String?,
): TemplateComposerState {
    // remember has no keys, so the first seed is kept even if templates, currentId or defaultId
    // change later.
    val state = remember {
        val first = startTemplate(templates, currentId, defaultId)
        // With no matching template, the draft starts from the presets alone.
        TemplateComposerState(first?.let { draftFromTemplate(it, presets) } ?: emptyDraft(presets), presets)
    }
    // Starts true when templates are already present, so the effect never re-picks over the first
    // seed. When the list starts empty, the first non-empty list triggers exactly one pick
    // (possibly of null). After that seeded stays true, so later list updates leave the user's
    // edits alone.
    var seeded by remember { mutableStateOf(templates.isNotEmpty()) }
    LaunchedEffect(templates) {
        if (!seeded && templates.isNotEmpty()) {
            state.pick(startTemplate(templates, currentId, defaultId))
            seeded = true
        }
    }
    return state
}

/**
 * currentId wins; if it is set but not in the list, defaultId is tried next. Example: currentId
 * "b" is missing and defaultId "a" is present, so the first lookup finds nothing and the second
 * returns "a". Returns null when neither matches.
 */
private fun startTemplate(list: List<ApiClient.Template>, currentId: String?, defaultId: String?) =
    list.firstOrNull { it.id == (currentId ?: defaultId) } ?: list.firstOrNull { it.id == defaultId }

/** Picker + summary/form: everything except the footer and container chrome. */
@Composable
fun TemplateComposerContent(
    composer: TemplateComposerState,
    templates: List<ApiClient.Template>,
    presets: List<BlockPreset>,
    defaultId: String?,
) {
    // Sorting descending on a Boolean puts the default first, and the sort is stable, so the rest
    // keep their order. Example: [x, d, y] with defaultId d becomes [d, x, y].
    val ready = remember(templates, defaultId) {
        templates.filter { isReadyMade(it) }
            .let { r -> defaultId?.let { id -> r.sortedByDescending { it.id == id } } ?: r }
    }
    val mine = remember(templates) { templates.filter { !isReadyMade(it) } }
    // Resolved from the list on every composition. An id that is not in the list gives null, the
    // same as a blank draft.
    val picked = composer.draft.pickedId?.let { id -> templates.firstOrNull { it.id == id } }
    val changed = isChanged(composer.draft, picked)

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ChipGroup("آماده", ready, composer.draft.pickedId, defaultId, composer::pick)
            // Only this group gets the new-template chip. It clears the pick and opens the form
            // directly.
            ChipGroup("قالب‌های من", mine, composer.draft.pickedId, defaultId, composer::pick) { composer.pick(null); composer.customizing = true }
        }

        if (!composer.customizing) {
            SimpleSummary(draftSummary(composer.draft)) { composer.customizing = true }
        } else {
            // Fade in only, no slide.
            val alpha = remember { Animatable(0f) }
            // The Animatable and this effect exist only while this branch is composed. Returning
            // to the summary drops them, so each entry into customizing fades in again from 0.
            LaunchedEffect(Unit) { alpha.animateTo(1f, tween(250, easing = LinearOutSlowInEasing)) }
            // alpha is read inside graphicsLayer, so each animation frame updates the layer
            // without recomposing the column.
            Column(Modifier.graphicsLayer { this.alpha = alpha.value }, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Revert re-picks the same template to restore its draft, start-blank picks null,
                // and simple mode only flips customizing, which keeps the draft.
                StatusLine(picked, changed, onRevert = { composer.pick(picked) }, { composer.pick(null) }, { composer.customizing = false })
                // The same undoHost is shown by BlockUndoSnackbar in the sheet, so undo prompts
                // from the form appear there.
                CompositionLocalProvider(LocalBlockUndoHost provides composer.undoHost) {
                    // A new session restarts the form.
                    key(composer.session) { TemplateForm(composer.draft.form, { composer.draft = composer.draft.copy(form = it) }, presets, true) }
                }
            }
        }
    }
}

/** Notice, error and confirm button below the composer. */
@Composable
fun TemplateComposerFooter(
    composer: TemplateComposerState,
    templates: List<ApiClient.Template>,
    confirmLabel: String,
    disabled: Boolean = false,
    onConfirm: () -> Unit,
) {
    // The same id lookup as in the content: an unknown id counts as no template.
    val picked = composer.draft.pickedId?.let { id -> templates.firstOrNull { it.id == id } }
    val notice = saveNotice(composer.draft, picked)
    // Any non-null reason disables the button and replaces its label.
    val blocked = blockReason(composer.draft, picked)
    Column(Modifier.fillMaxWidth()) {
        // Only shown when saveNotice returns text for this draft and template.
        if (notice != null) Text(notice, Modifier.padding(bottom = 8.dp).testTag("composer-notice"), color = DirD.ink2, style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 22.sp))
        // The composer's error sits above the button.
        composer.error?.let { Text(it, Modifier.padding(bottom = 8.dp), color = DirD.fail, style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal)) }
        // A blocked confirm shows its reason as the label.
        AppButton(blocked ?: confirmLabel, Modifier.fillMaxWidth(), BtnKind.Primary, large = true, loading = composer.saving, enabled = blocked == null && !disabled, onClick = onConfirm)
    }
}

/**
 * A 1dp line across the full width at the top edge, drawn behind the content. Neighbouring padding
 * decides the gaps around it.
 */
private fun Modifier.topHairline() =
    drawBehind { drawLine(DirD.line2, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx()) }

/**
 * Chips are matched to the selection and to the default by id, so one chip can be both. A null
 * onNew leaves out the create chip, so an empty list then shows only the title.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ChipGroup(
    title: String,
    templates: List<ApiClient.Template>,
    selectedId: String?,
    defaultId: String?,
    onPick: (ApiClient.Template) -> Unit,
    onNew: (() -> Unit)? = null,
) {
    Column {
        Text(title, Modifier.padding(bottom = 6.dp), color = DirD.ink2, style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            templates.forEach {
                TemplateChip(it.name, selected = it.id == selectedId, isDefault = it.id == defaultId) { onPick(it) }
            }
            onNew?.let { NewTemplateChip(it) }
        }
    }
}

@Composable
private fun TemplateChip(label: String, selected: Boolean, isDefault: Boolean, onClick: () -> Unit) {
    // Selection changes fill, border width and border colour together. The border is drawn inside
    // the clipped pill.
    Row(
        Modifier
            .heightIn(min = 36.dp)
            .clip(Shapes.pill)
            .background(if (selected) DirD.accentWeak else DirD.surface, Shapes.pill)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) DirD.accent else DirD.line, Shapes.pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selected also gets a check mark, not only a colour change.
        if (selected) AppIcon(AppIcons.check, 13.dp, DirD.accent)
        // Kept to one unwrapped line so chips keep an even height in the FlowRow.
        Text(label, color = if (selected) DirD.accent else DirD.ink, style = AppType.sm.copy(fontSize = 13.5.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium), maxLines = 1, softWrap = false)
        // Small badge marking the default template, shown next to the name.
        if (isDefault) Text("پیش‌فرض", Modifier.clip(Shapes.pill).background(DirD.accentWeak, Shapes.pill).padding(horizontal = 8.dp, vertical = 1.dp), color = DirD.accent, style = AppType.xs.copy(fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold), maxLines = 1, softWrap = false)
    }
}

/**
 * Create-action chip, tagged for tests.
 */
@Composable
private fun NewTemplateChip(onClick: () -> Unit) {
    // Dashed outline sets the create action apart from the template chips.
    Box(
        Modifier
            .heightIn(min = 36.dp)
            .clip(Shapes.pill)
            .dashedPillBorder(DirD.aline)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp)
            .testTag("composer-new-template"),
        contentAlignment = Alignment.Center,
    ) {
        Text("+ قالب جدید", color = DirD.accent, style = AppType.sm.copy(fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold), maxLines = 1, softWrap = false)
    }
}

/**
 * Example at 3px per dp on a 108px-tall chip: the stroke is 3px and the inset 1.5px, so the rect
 * is 105px tall with a 52.5px radius and the ends stay fully round. Dashes are 4dp on and 3dp off.
 */
private fun Modifier.dashedPillBorder(color: Color) = drawBehind {
    val stroke = 1.dp.toPx()
    // A stroke is centred on its path: inset by half the width so it stays on
    // canvas instead of being clipped by the chip's own shape.
    val inset = stroke / 2f
    drawRoundRect(
        color = color,
        topLeft = Offset(inset, inset),
        size = Size(size.width - stroke, size.height - stroke),
        cornerRadius = CornerRadius((size.height - stroke) / 2f),
        style = Stroke(stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()))),
    )
}

// No border, no fill: a hairline and padding only.
@Composable
private fun SimpleSummary(summary: String?, onCustomize: () -> Unit) {
    // The hairline is drawn before the padding, so it sits 12dp above the summary.
    Column(Modifier.fillMaxWidth().topHairline().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Wraps rather than truncating; null shows nothing.
        if (summary != null) Text(
            summary,
            Modifier.testTag("composer-summary"),
            color = DirD.ink2,
            style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp),
        )
        // The whole row is the tap target, clipped to a pill so the ripple follows the pill shape.
        Row(
            Modifier.clip(Shapes.pill).clickable(onClick = onCustomize).padding(vertical = 4.dp).testTag("composer-customize"),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("تنظیم بخش‌ها و جزئیات", color = DirD.accent, style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold), maxLines = 1, softWrap = false)
            AppIcon(AppIcons.chevronD, 14.dp, DirD.accent)
        }
    }
}

/**
 * Three cases: no template (blank), a template with edits, and an unedited template. Each case
 * gets its own badge and action, and simple mode is always last.
 */
@Composable
private fun StatusLine(template: ApiClient.Template?, changed: Boolean, onRevert: () -> Unit, onStartBlank: () -> Unit, onSimpleMode: () -> Unit) {
    // Base style shared by every text on the line.
    val style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal)
    Row(
        Modifier.fillMaxWidth().topHairline().padding(top = 12.dp).heightIn(min = 32.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The blank case has no action next to its badge.
        if (template == null) {
            Text("قالب جدید از صفر", Modifier.clip(Shapes.pill).background(DirD.accentWeak, Shapes.pill).padding(horizontal = 12.dp, vertical = 4.dp), color = DirD.accent, style = style.copy(fontWeight = FontWeight.SemiBold), maxLines = 1, softWrap = false)
        } else if (changed) {
            // Bounded so a long template name ellipsises instead of wrapping the badge.
            Box(Modifier.weight(1f), Alignment.TopStart) {
                Text(
                    "«${template.name}» را تغییر دادی",
                    Modifier.clip(Shapes.pill).background(ChangedBg, Shapes.pill).padding(horizontal = 12.dp, vertical = 4.dp),
                    color = ChangedInk,
                    style = style,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Revert is offered only when the draft differs from its template.
            StatusAction("بازگردانی", onRevert)
        } else {
            // The weight pushes start-blank and simple mode to the end and ellipsises long names.
            Text("بر اساس «${template.name}»", Modifier.weight(1f), color = DirD.ink2, style = style, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
            StatusAction("شروع از صفر", onStartBlank)
        }
        // Only the blank path has no revert: with nothing to restore there is no
        // action, so a Spacer takes the slot and «حالت ساده» rides the far end.
        if (template == null) Spacer(Modifier.weight(1f))
        // Always present, so the form can be left in any of the three cases.
        SimpleModeAction(onSimpleMode)
    }
}

/** Returns to the simple summary; the chevron is flipped to point up. */
@Composable
private fun SimpleModeAction(onClick: () -> Unit) {
    // Same padded pill tap target as StatusAction.
    Row(
        Modifier.clip(Shapes.pill).clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 6.dp).testTag("composer-simple"),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("حالت ساده", color = DirD.ink2, style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold), maxLines = 1, softWrap = false)
        // chevronD rotated by 180 degrees, the reverse of the summary's chevron.
        AppIcon(AppIcons.chevronD, 14.dp, DirD.ink2, Modifier.rotate(180f))
    }
}

/**
 * Text-only accent action, padded so the pill tap area is larger than the label.
 */
@Composable
private fun StatusAction(label: String, onClick: () -> Unit) {
    Text(
        label,
        Modifier.clip(Shapes.pill).clickable(onClick = onClick).padding(horizontal = 6.dp, vertical = 6.dp),
        color = DirD.accent,
        style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold),
        maxLines = 1,
        softWrap = false,
    )
}
