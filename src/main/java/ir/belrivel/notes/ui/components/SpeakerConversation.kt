package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.SpeakerSegment
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa
import java.util.Locale

// Speaker conversation: a chat-like list where each turn is tinted by speaker
// (stable color via `colorFor`), speakers show their custom name from
// `Note.speakerNames` (else "گوینده ۱"), and tapping a speaker opens a rename
// sheet that saves into `speakerNames`. Tapping a turn seeks playback to that
// segment when `onSeek` is set.

private val SPEAKER_PALETTE = listOf(
    SpeakerColor(DirD.accent),                  // #1
    SpeakerColor(DirD.ok),                      // #2
    SpeakerColor(Color(0xFFB45309)),            // #3
    SpeakerColor(Color(0xFF7E22CE)),            // #4
)

private val TurnInk = Color(0xFF5D6777)

private fun colorFor(speaker: String): SpeakerColor {
    // Numeric ids are 1-based ("1" is the first color); non-numeric ids fall back to their length,
    // so equal-length ids share a color.
    val n = speaker.toIntOrNull()?.let { it - 1 } ?: speaker.length
    // The double modulo keeps the index in 0..3 even for zero or negative ids: "0" gives n = -1,
    // and ((-1 % 4) + 4) % 4 = 3, the fourth color; "5" gives 4, which wraps to the first.
    return SPEAKER_PALETTE[((n % SPEAKER_PALETTE.size) + SPEAKER_PALETTE.size) % SPEAKER_PALETTE.size]
}

/** Display name: the saved custom name, else "گوینده ۱" (Persian-numbered). */
private fun speakerLabel(speaker: String, names: Map<String, String>): String =
    names[speaker]?.trim()?.takeIf { it.isNotEmpty() } ?: "گوینده ${fa(speaker)}"

/** Name to show for a speaker and whether it is only a suggestion: the saved
 *  name, else the suggested one, else "گوینده ۱". */
private fun displaySpeaker(
    speaker: String,
    names: Map<String, String>,
    suggestions: Map<String, String>,
): Pair<String, Boolean> {
    // A saved name wins over a suggestion; blank or whitespace-only saved names fall through to
    // the suggestion.
    names[speaker]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it to false }
    suggestions[speaker]?.trim()?.takeIf { it.isNotEmpty() }?.let { return it to true }
    return "گوینده ${fa(speaker)}" to false
}

@Composable
fun SpeakerConversation(
    note: Note,
    onRename: (Map<String, String>) -> Unit,
    modifier: Modifier = Modifier,
    onSeek: ((Double) -> Unit)? = null,
    /** Edit a segment's text by index; null leaves the turns read-only. */
    onEdit: ((Int, String) -> Unit)? = null,
    /** Reports the first speaker's name bounds; only the first segment reports it. */
    onNameBounds: ((Rect) -> Unit)? = null,
    /** Reports the first segment row's bounds; only the first row reports it. */
    onRowBounds: ((Rect) -> Unit)? = null,
    /** Reports whether the speaker-rename sheet is open. */
    onRenameSheetVisible: ((Boolean) -> Unit)? = null,
    /** Called when the rename sheet opens, with whether the shown name is only a suggestion. */
    onRenameOpened: ((Boolean) -> Unit)? = null,
    /** Bumping this above zero opens the sheet for the FIRST speaker. */
    openFirstRenameSignal: Int = 0,
) {
    // Keyed on the note id, so moving to another note drops any open rename sheet.
    var renaming by remember(note.id) { mutableStateOf<String?>(null) } // speaker id being renamed
    val names = note.speakerNames
    // Open the FIRST speaker's rename sheet on signal.
    LaunchedEffect(openFirstRenameSignal) {
        // The default 0 never opens the sheet; each new positive value reruns the effect, while
        // repeating the same value does not reopen it.
        if (openFirstRenameSignal > 0) {
            // With no segments there is no first speaker, so nothing opens and neither callback
            // fires.
            note.segments.firstOrNull()?.speaker?.let {
                renaming = it
                onRenameOpened?.invoke(displaySpeaker(it, names, note.speakerNameSuggestions).second)
                onRenameSheetVisible?.invoke(true)
            }
        }
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // The index passed to onEdit is the segment's position in note.segments, including turns
        // with empty text.
        note.segments.forEachIndexed { index, seg ->
            Turn(
                seg, names, note.speakerNameSuggestions, { renaming = seg.speaker; onRenameOpened?.invoke(displaySpeaker(seg.speaker, names, note.speakerNameSuggestions).second); onRenameSheetVisible?.invoke(true) },
                onSeek = onSeek,
                onEditText = onEdit?.let { edit -> { newText -> edit(index, newText) } },
                onNameBounds = if (index == 0) onNameBounds else null,
                onRowBounds = if (index == 0) onRowBounds else null,
            )
        }
    }

    renaming?.let { spk ->
        val suggestion = note.speakerNameSuggestions[spk]
        // Only the renamed speaker's entry is sent to onRename; a blank save sends "", which the
        // label helpers ignore and fall back to the numbered label.
        RenameSheet(
            spk,
            names[spk] ?: "",
            suggestion,
            others = names.filterKeys { it != spk }.values.filter { it.isNotBlank() },
            onDismiss = { renaming = null; onRenameSheetVisible?.invoke(false) },
            onSave = { name -> onRename(mapOf(spk to name)); renaming = null; onRenameSheetVisible?.invoke(false) },
        )
    }
}

@Composable
private fun Turn(
    seg: SpeakerSegment,
    names: Map<String, String>,
    suggestions: Map<String, String>,
    onClick: () -> Unit,
    onSeek: ((Double) -> Unit)?,
    onEditText: ((String) -> Unit)? = null,
    onNameBounds: ((Rect) -> Unit)? = null,
    onRowBounds: ((Rect) -> Unit)? = null,
) {
    val speakerColor = colorFor(seg.speaker)
    // Tap-to-edit: while editing this turn the text becomes a focused field;
    // keyed per turn so switching turns closes the old edit.
    var editing by remember(seg.speaker, seg.startSec) { mutableStateOf(false) }
    var draft by remember(seg.speaker, seg.startSec) { mutableStateOf(seg.text) }
    // Compose reports the field's initial unfocused state before requestFocus takes effect, so
    // without this flag commit() would close the editor as soon as it opens; only a focus loss
    // after real focus commits.
    var hadFocus by remember(seg.speaker, seg.startSec) { mutableStateOf(false) }
    fun commit() {
        // Done and the later focus loss both call commit(); this early return keeps the edit from
        // being reported twice.
        if (!editing) return
        editing = false
        val t = draft.trim()
        // An empty or unchanged (after trimming) draft just closes the editor, keeping the segment
        // text as it was.
        if (t.isNotEmpty() && t != seg.text.trim()) onEditText?.invoke(t)
    }
    // Tapping the row seeks playback to the turn's start (not while editing).
    Row(
        Modifier.fillMaxWidth().height(IntrinsicSize.Min)
            .let { if (onRowBounds != null) it.onGloballyPositioned { c -> onRowBounds(c.boundsInRoot()) } else it }
            .clip(Shapes.sm)
            .let {
                // The seek click is dropped while editing, so taps inside the inline field never
                // move playback.
                if (onSeek != null && !editing) it.clickable {
                    onSeek(seg.startSec)
                } else it
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Speaker color rule stretched to the turn's full (variable) height via
        // the intrinsic row height.
        Box(Modifier.width(2.5.dp).fillMaxHeight().background(speakerColor.dot.copy(alpha = 0.4f)))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val nameInteraction = remember { MutableInteractionSource() }
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Speaker name: tappable to rename; the first speaker's name
                // reports its bounds.
                val (nameText, isSuggestion) = displaySpeaker(seg.speaker, names, suggestions)
                // This inner clickable takes the tap, so tapping the name renames without also
                // seeking; indication is null, so it shows no ripple.
                Row(
                    (if (onNameBounds != null) Modifier.onGloballyPositioned { c -> onNameBounds(c.boundsInRoot()) } else Modifier)
                        .clickable(interactionSource = nameInteraction, indication = null, onClick = onClick),
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spark icon marks a name that is only a suggestion, not a saved one.
                    if (isSuggestion) AppIcon(AppIcons.spark, 11.dp, speakerColor.dot)
                    Text(
                        nameText,
                        Modifier.postHogMask(),
                        color = speakerColor.dot,
                        softWrap = false,
                        maxLines = 1,
                        style = AppType.chip.copy(fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
                    )
                }
                // The weight and end alignment push the timestamp to the far end of the header
                // row.
                Text(mmss(seg.startSec), Modifier.weight(1f),
                    color = DirD.ink3,
                    textAlign = TextAlign.End,
                    softWrap = false,
                    maxLines = 1,
                    style = AppType.chip.copy(fontSize = 10.5.sp, fontWeight = FontWeight.Normal, fontFeatureSettings = "tnum"))
            }
            if (editing) {
                // Inline editor: auto-focus the turn's text; Done (IME) or losing
                // focus after having it commits.
                val focus = remember { FocusRequester() }
                // Keyed on Unit, this runs once each time the editor enters composition, since
                // leaving edit mode removes this branch.
                LaunchedEffect(Unit) { focus.requestFocus() }
                BasicTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth().postHogMask().focusRequester(focus)
                        .onFocusChanged { f -> if (f.isFocused) hadFocus = true else if (hadFocus) commit() },
                    textStyle = AppType.body.copy(color = DirD.ink),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { commit() }),
                    cursorBrush = SolidColor(DirD.accent),
                )
            } else {
                // The turn text follows its own content direction.
                ContentDirection(seg.text) {
                    val textStyle = AppType.body.copy(
                        fontSize = 13.sp, lineHeight = 26.sp,
                        textAlign = TextAlign.Start,
                        textDirection = TextDirection.Content,
                    )
                    // Editable turns open the inline editor on tap.
                    val textModifier = if (onEditText != null) {
                        Modifier.fillMaxWidth()
                            .clip(Shapes.sm)
                            .clickable { draft = seg.text; hadFocus = false; editing = true }
                    } else {
                        Modifier.fillMaxWidth()
                    }
                    // The turn is private speech text, so it is masked in replays.
                    Text(seg.text, textModifier.postHogMask(), color = TurnInk, style = textStyle)
                }
            }
        }
    }
}

/** m:ss label for a recording offset, passed through [fa]. */
private fun mmss(startSec: Double): String {
    // Seconds are truncated and negatives clamped to 0, and minutes are not capped: 125.9 gives
    // "2:05", 3725 gives "62:05".
    val s = startSec.toInt().coerceAtLeast(0)
    // Locale.US fixes the digits and layout regardless of the device locale before fa is applied.
    return fa("%d:%02d".format(Locale.US, s / 60, s % 60))
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun RenameSheet(speaker: String, current: String, suggestion: String?, others: List<String>, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Starts from the saved name, else the trimmed suggestion, else empty.
    var value by remember { mutableStateOf(current.ifBlank { suggestion?.trim().orEmpty() }) }
    var focused by remember { mutableStateOf(false) }
    val speakerColor = colorFor(speaker)
    // One-tap name chips ("پیشنهادها"): "من", the engine's suggestion, then the
    // other speakers' saved names.
    val chips = remember(suggestion, others) { (listOf("من") + listOfNotNull(suggestion?.trim()?.takeIf { it.isNotEmpty() }) + others).distinct() }
    AppSheet(onDismiss) { close ->
        SheetHeader(
            "نام گوینده ${fa(speaker)}",
            { close(onDismiss) },
        ) {
            // The speaker's color dot.
            Box(Modifier.size(28.dp).clip(CircleShape).background(speakerColor.dot))
        }
        // The name field.
        BasicTextField(
            value = value, onValueChange = { value = it },
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)
                .onFocusChanged { focused = it.isFocused }
                .postHogMask(),
            textStyle = AppType.body.copy(color = DirD.ink),
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onSave(value.trim()) }),
            cursorBrush = SolidColor(DirD.accent),
            decorationBox = { inner ->
                Row(
                    Modifier.fillMaxWidth()
                        .border(1.dp, if (focused) DirD.accent else DirD.line, Shapes.md)
                        .background(if (focused) Color.White else DirD.surface2)
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.weight(1f)) {
                        // The placeholder sits under the field in the same Box and shows only
                        // while the value is empty.
                        if (value.isEmpty()) Text("مثلاً مدیر پروژه",
                            color = DirD.ink3,
                            style = AppType.body.copy(fontSize = 15.sp, textDirection = TextDirection.Content))
                        inner()
                    }
                }
            },
        )
        // Name chips, only when there are any.
        if (chips.isNotEmpty()) {
            Text("پیشنهادها", Modifier.padding(bottom = 6.dp), color = DirD.ink2, style = AppType.xs.copy(fontSize = 12.sp))
            FlowRow(
                Modifier.fillMaxWidth().padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A chip only fills the field; saving still needs Done or the button.
                chips.forEach { name ->
                    Row(
                        Modifier.clip(Shapes.pill).border(1.dp, DirD.aline, Shapes.pill)
                            .clickable { value = name }.padding(horizontal = 10.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AppIcon(AppIcons.spark, 11.dp, DirD.accent)
                        Text(name, style = AppType.xs.copy(color = DirD.ink))
                    }
                }
            }
        }
        // The name is trimmed on save, as on Done, so both paths store the same value.
        AppButton("ذخیره", Modifier.fillMaxWidth(), BtnKind.Primary, compact = true, onClick = { onSave(value.trim()) })
        Text(
            "روی همه‌ی نوبت‌های این گوینده اعمال می‌شود",
            Modifier.fillMaxWidth().padding(top = 8.dp),
            color = DirD.ink2,
            textAlign = TextAlign.Center,
            style = AppType.xs.copy(fontSize = 12.sp),
        )
    }
}

/** Plain-text copy of the conversation: one "speaker: text" line per non-empty turn. */
fun composeConversationForCopy(note: Note): String =
    note.segments
        .filter { it.text.trim().isNotEmpty() }
        .joinToString("\n") { "${speakerLabel(it.speaker, note.speakerNames)}: ${it.text.trim()}" }
        .trim()

/** Saved speaker names joined with « و » when every speaker is named, else the speaker count. */
fun participants(note: Note): String {
    // Speakers in order of first appearance, each counted once.
    val all = note.segments.map { it.speaker }.distinct()
    val named = all.mapNotNull { note.speakerNames[it]?.trim()?.takeIf { n -> n.isNotEmpty() } }
    // Names are shown only when every speaker has a non-blank saved name; two speakers saved under
    // the same name are listed once. With no segments, all.size is 0 and the count branch is used.
    return if (named.size == all.size && named.isNotEmpty()) named.distinct().joinToString(" و ") else "${fa(all.size)} گوینده"
}
