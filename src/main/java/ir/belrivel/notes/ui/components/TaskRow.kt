/*
 * Renders one task as a row in a flat or stacked layout, plus a long-press menu and a detail sheet
 * opened from the row. TaskRow keeps two pieces of per-task state: the menu anchor and the sheet
 * focus. A row tap, or the Edit and Tags menu entries, sets the sheet focus, which composes
 * TaskDetailSheet; the sheet's dismiss callback clears it again. Nullable callbacks switch
 * features off: a null onToggle makes the checkbox inert and the sheet title read-only, and a null
 * onOpenNote or onDelete hides those menu entries and sheet buttons. Title edits reach onEditText
 * only through commitText, which trims the text and drops it when it is blank or unchanged.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.posthog.android.replay.PostHogMaskModifier.postHogMask

import ir.belrivel.notes.data.Task
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.routeAction
import ir.belrivel.notes.util.visibleTags

/** Task row: checkbox, title, tag labels and an optional go-to pill, with a long-press menu
 * and a task detail sheet. */
/** Label ink for form fields. */
internal val FormLabelInk = Color(0xFF5D6777)
private val CheckShape = RoundedCornerShape(5.dp)
/**
 * Border colour of an unchecked box; a checked box animates its border to the accent colour
 * instead.
 */
private val CheckBorder = Color(0xFFCCD3DF)
private val FlatDoneInk = Color(0xFF97A0AD) // done title in the flat variant
/**
 * Clip and outline shape shared by rows in both variants.
 */
private val FlatMenuShape = RoundedCornerShape(12.dp)

/**
 * FlowRow in the stacked variant needs this opt-in. Both state holders are keyed on task.id, so if
 * this call site starts showing a different task, an open menu or sheet is dropped instead of
 * being shown for the wrong task.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TaskRow(
  task: Task,
  onToggle: (() -> Unit)?,
  onOpenNote: (() -> Unit)?,
  onEditText: (String) -> Unit,
  onEditTags: (List<String>) -> Unit,
  onDelete: (() -> Unit)?,
  onRecord: () -> Unit,
  onAccount: () -> Unit,
  tagSuggestions: List<String>,
  /** Flat: single-line row with inline tags. Stacked: title with a wrapping tag row below. */
  variant: TaskRowVariant = TaskRowVariant.Flat,
  /** Called with a tapped tag in the stacked variant. Null = tags are not clickable. */
  onFilterTag: ((String) -> Unit)? = null,
  /** Position inside a group; rows other than Single and Last draw a divider below. */
  position: TaskRowPosition = TaskRowPosition.Single,
  /** Forwarded to the long-press [AnchoredMenu]: a window Y the menu keeps its bottom above. */
  fabTop: Float? = null,
  modifier: Modifier = Modifier,
) {
  // Anchor of the long-press menu; null = menu closed.
  var menuAt by remember(task.id) { mutableStateOf<Offset?>(null) }
  // Which part of the detail sheet to focus; null = sheet closed.
  var sheetFocus by remember(task.id) { mutableStateOf<TaskSheetFocus?>(null) }
  // The row is outlined while its menu is open.
  val menuActive = menuAt != null
  // Clipping comes first so the background and the 2dp accent border follow the rounded shape; the
  // outline is drawn only while menuAt is non-null.
  val rowBase = modifier
    .fillMaxWidth()
    .clip(FlatMenuShape)
    .then(if (menuActive) Modifier.background(DirD.surface, FlatMenuShape).border(2.dp, DirD.accent, FlatMenuShape) else Modifier)
  if (variant == TaskRowVariant.Stacked) {
    // Tapping the row opens the task detail sheet; long-press opens the menu.
    Row(
      rowBase.longPressMenu(task.id, { menuAt = it }) { sheetFocus = TaskSheetFocus.None }
        .padding(horizontal = 12.dp, vertical = 14.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // The row aligns children to the top, so the 3dp padding moves the box down to sit against
      // the first line of the title.
      TaskCheckbox(task.done, 18.dp, onToggle, Modifier.padding(top = 3.dp))
      Column(Modifier.weight(1f)) {
        // Unlike the flat variant, the title has no maxLines and wraps freely; a done task is
        // struck through in ink3.
        Text(task.text, style = AppType.md.copy(
          fontSize = 14.sp, fontWeight = FontWeight.Normal,
          textDecoration = if (task.done) TextDecoration.LineThrough else null,
          lineHeight = 24.sp,
        ),
          modifier = Modifier.fillMaxWidth().postHogMask(),
          color = if (task.done) DirD.ink3 else DirD.ink)
        // When visibleTags yields nothing, the FlowRow and its 6dp top padding are skipped, so no
        // empty gap is left under the title.
        val tags = visibleTags(task.tags)
        if (tags.isNotEmpty()) {
          FlowRow(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // softWrap = false keeps each tag on one line, and FlowRow moves whole tags to the
            // next line. Tags accept taps only when onFilterTag is given.
            tags.forEach { t -> Text(t, style = AppType.chip.copy(fontWeight = FontWeight.Normal, fontSize = 11.sp),
              color = DirD.ink2, softWrap = false, maxLines = 1,
              modifier = if (onFilterTag != null) Modifier.clickable { onFilterTag(t) } else Modifier) }
          }
        }
        // routeAction gives back an action or null from the tags; the pill shows only for a
        // non-null action, and the same action is passed again to the sheet.
        routeAction(task.tags, onRecord, onAccount)?.let { nav ->
          Box(Modifier.padding(top = 8.dp), contentAlignment = Alignment.TopStart) { GoPill(nav) }
        }
      }
    }
  } else {
  // Flat variant: everything is centred on one line, with vertical padding only.
  Row(
    rowBase.longPressMenu(task.id, { menuAt = it }) { sheetFocus = TaskSheetFocus.None }
      .padding(vertical = 10.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    TaskCheckbox(task.done, 18.dp, onToggle)     // interactive only when onToggle is set
    Column(Modifier.weight(1f)) {
      // A single line with an ellipsis; done tasks use FlatDoneInk here rather than ink3.
      Text(task.text, style = AppType.task.copy(
        textDecoration = if (task.done) TextDecoration.LineThrough else null,
        lineHeight = 23.4.sp),               // single ellipsized line
        color = if (task.done) FlatDoneInk else DirD.ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth().postHogMask())
    }
    // Tag labels sit inline in the row, after the title.
    visibleTags(task.tags).forEach { t ->
      Text(t, style = AppType.chip.copy(fontWeight = FontWeight.Normal, fontSize = 11.sp),
        color = DirD.ink2, softWrap = false, maxLines = 1)
    }
    // Unweighted children (tags and pill) are measured before the weight(1f) title column. Long
    // tags therefore keep their full width and the title is the part that shrinks and ellipsizes.
    routeAction(task.tags, onRecord, onAccount)?.let { nav -> GoPill(nav) }
  }
  }
  // In a group that ends with a Last row, every row above it gets a 1dp line2 divider and the Last
  // row does not; a Single row never gets one.
  if (position != TaskRowPosition.Single && position != TaskRowPosition.Last) {
    Box(Modifier.fillMaxWidth().height(1.dp).background(DirD.line2))
  }
  // Long-press menu; Edit and Tags open the detail sheet with that focus.
  AnchoredMenu(menuAt, { menuAt = null }, fabTop) {
    // Each entry clears menuAt first, so the menu closes before the sheet opens or the callback
    // runs.
    MenuItem(AppIcons.edit, "ویرایش متن") { menuAt = null; sheetFocus = TaskSheetFocus.Text }
    MenuItem(AppIcons.plus, "برچسب\u200cها") { menuAt = null; sheetFocus = TaskSheetFocus.Tags }
    if (onOpenNote != null) MenuItem(AppIcons.note, "باز کردن یادداشت") { menuAt = null; onOpenNote() }
    // The delete entry uses the Fail chip kind and has a divider above it; it is present only when
    // onDelete is given.
    if (onDelete != null) MenuItem(AppIcons.trash, "حذف کار", ChipKind.Fail, showDivider = true) { menuAt = null; onDelete() }
  }
  // The sheet is composed only while sheetFocus is non-null; the focus value selects which part
  // gets keyboard focus on open.
  sheetFocus?.let {
    TaskDetailSheet(
      task, tagSuggestions, it, onToggle, routeAction(task.tags, onRecord, onAccount),
      onOpenNote, onDelete, onEditText, onEditTags, { sheetFocus = null },
    )
  }
}

/**
 * Clipping before clickable keeps the press ripple inside the pill shape.
 */
@Composable
internal fun GoPill(onClick: () -> Unit) {
  // Go-to action pill with a trailing chevron.
  Row(
    Modifier.clip(Shapes.pill).clickable(onClick = onClick)
      .background(DirD.accentWeak, Shapes.pill)
      .border(1.dp, DirD.aline, Shapes.pill)
      .padding(horizontal = 10.dp, vertical = 2.dp),
    horizontalArrangement = Arrangement.spacedBy(4.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text("انجام بده", color = DirD.accent, fontSize = 11.sp, softWrap = false, maxLines = 1,
      style = AppType.chip.copy(fontWeight = FontWeight.SemiBold))
    AppIcon(AppIcons.chevronL, 12.dp, DirD.accent)
  }
}

/**
 * Square check box whose fill, border and press scale all animate over 150ms. When onClick is null
 * it draws the state but takes no clicks and does not shrink when pressed.
 */
@Composable
internal fun TaskCheckbox(
  checked: Boolean,
  size: Dp,
  onClick: (() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  // A private interaction source lets the pressed state drive the scale; with indication = null
  // below, that scale is the only press feedback.
  val interactionSource = remember { MutableInteractionSource() }
  val pressed by interactionSource.collectIsPressedAsState()
  // The target is 0.9 only while the box is pressed and clickable; otherwise it stays at 1.
  val scale by animateFloatAsState(
    targetValue = if (pressed && onClick != null) 0.9f else 1f,
    animationSpec = tween(150, easing = FastOutSlowInEasing),
    label = "checkPress",
  )
  val fill by animateColorAsState(
    if (checked) DirD.accent else Color.Transparent,
    tween(150, easing = FastOutSlowInEasing),
    label = "checkFill",
  )
  val edge by animateColorAsState(
    if (checked) DirD.accent else CheckBorder,
    tween(150, easing = FastOutSlowInEasing),
    label = "checkEdge",
  )
  // The click handler and its content description are attached only when onClick is non-null.
  val clickable = if (onClick != null) {
    Modifier.clickable(
      interactionSource = interactionSource,
      indication = null,
      onClick = onClick,
    ).semantics { contentDescription = "تغییر وضعیت" }
  } else {
    Modifier
  }
  // graphicsLayer comes before size, so the 0.9 press scale shrinks only the drawing; the laid-out
  // size stays the same and neighbouring content does not move.
  Box(
    modifier.graphicsLayer { scaleX = scale; scaleY = scale }.size(size).clip(CheckShape).background(fill, CheckShape)
      .border(1.6.dp, edge, CheckShape).then(clickable),
    contentAlignment = Alignment.Center,
  ) {
    // The tick appears and disappears at once, while the fill colour fades over 150ms.
    if (checked) AppIcon(AppIcons.check, 12.dp, DirD.accentInk)
  }
}

/**
 * Bottom sheet for one task. It holds a local copy of the title and commits it through commitText
 * on each edit without a newline, on the keyboard Done action, when the field loses focus and when
 * the sheet is dismissed.
 */
@Composable
private fun TaskDetailSheet(
  task: Task,
  tagSuggestions: List<String>,
  focus: TaskSheetFocus,
  onToggle: (() -> Unit)?,
  routeAction: (() -> Unit)?,
  onOpenNote: (() -> Unit)?,
  onDelete: (() -> Unit)?,
  onEditText: (String) -> Unit,
  onEditTags: (List<String>) -> Unit,
  onDismiss: () -> Unit,
) {
  // Keyed on task.id only, so a change to task.text made elsewhere while the sheet is open does
  // not refresh the field.
  var text by remember(task.id) { mutableStateOf(task.text) }
  val textFocus = remember { FocusRequester() }
  var focusedText by remember { mutableStateOf(false) }
  // Runs once, when the sheet enters composition; the Tags and None focus values leave keyboard
  // focus alone.
  LaunchedEffect(Unit) { if (focus == TaskSheetFocus.Text) textFocus.requestFocus() }
  // On dismiss, the sheet commits the latest local text before closing, so an edit still held
  // locally (for example one containing a newline) is not lost.
  AppSheet(onDismiss = { commitText(task, onEditText) { text }; onDismiss() }) {
    Column(
      Modifier
        .fillMaxWidth()
        .padding(horizontal = 20.dp, vertical = 4.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
      ) {
        Box(Modifier.padding(top = 2.dp)) {
          TaskCheckbox(
            checked = task.done,
            size = 20.dp,
            onClick = onToggle,
            modifier = if (onToggle == null) Modifier.semantics { contentDescription = "تغییر وضعیت" } else Modifier,
          )
        }
        BasicTextField(
          value = text,
          onValueChange = {
            if (onToggle != null) {
              // Input is kept only when onToggle is set, which matches readOnly below.
              text = it
              // Text with a newline stays local until a later commit. For example, "a\nb" is sent
              // only on Done, blur or dismiss, and trim removes only the outer whitespace, so the
              // inner newline is kept.
              if (!it.contains('\n')) commitText(task, onEditText) { it }
            }
          },
          readOnly = onToggle == null,
          modifier = Modifier
            .weight(1f)
            .postHogMask()
            .heightIn(min = 32.dp)
            .focusRequester(textFocus)
            .onFocusChanged { state ->
              val lostFocus = focusedText && !state.isFocused
              // lostFocus is computed before this update, so only a change from focused to
              // unfocused commits; the first unfocused callback does not.
              focusedText = state.isFocused
              if (lostFocus) commitText(task, onEditText) { text }
            },
          textStyle = AppType.md.copy(
            color = if (task.done) DirD.ink3 else DirD.ink,
            textDecoration = if (task.done) TextDecoration.LineThrough else null,
            lineHeight = 26.sp,
          ),
          minLines = 1, cursorBrush = SolidColor(DirD.accent),
          keyboardActions = KeyboardActions(onDone = { commitText(task, onEditText) { text } }),
        )
      }
      if (routeAction != null) {
        // The 30dp start padding equals the 20dp checkbox plus the 10dp row spacing, which lines
        // the pill up with the title text.
        Box(Modifier.padding(start = 30.dp), contentAlignment = Alignment.CenterStart) {
          GoPill(routeAction)
        }
      }
      Box(Modifier.fillMaxWidth().height(1.dp).background(DirD.line2))
      // Tag changes go straight to onEditTags, without the local buffering that the title uses.
      TaskTagEditorField(task.tags, tagSuggestions, onChange = onEditTags)
      Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        onOpenNote?.let {
          // Each button is weighted 1f, so when only one of the two callbacks is given, its button
          // fills the whole row.
          Button(
            onClick = it,
            colors = ButtonDefaults.buttonColors(DirD.surface2, MaterialTheme.colorScheme.onSurface),
            border = BorderStroke(1.dp, DirD.line),
            shape = Shapes.pill,
            modifier = Modifier.weight(1f).height(44.dp),
          ) {
            AppIcon(AppIcons.note, 16.dp)
            Spacer(Modifier.width(6.dp))
            Text("یادداشت", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
          }
        }
        onDelete?.let {
          Button(
            onClick = it,
            colors = ButtonDefaults.buttonColors(DirD.failWeak, DirD.fail),
            border = BorderStroke(1.dp, DirD.fail),
            shape = Shapes.pill,
            modifier = Modifier.weight(1f).height(44.dp),
          ) {
            AppIcon(AppIcons.trash, 16.dp)
            Spacer(Modifier.width(6.dp))
            Text("حذف", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
          }
        }
      }
    }
  }
}

/**
 * The text is read from a lambda when the function is called. With task.text "Milk": "  Milk "
 * trims to an equal value and nothing is sent; "   " trims to empty and nothing is sent; "Eggs "
 * sends "Eggs".
 */
internal fun commitText(task: Task, onEditText: (String) -> Unit, text: () -> String) {
  val clean = text().trim()
  if (clean.isNotEmpty() && clean != task.text) onEditText(clean)
}
