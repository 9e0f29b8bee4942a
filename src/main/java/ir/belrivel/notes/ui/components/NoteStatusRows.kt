package ir.belrivel.notes.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.ui.processingMessage
import ir.belrivel.notes.ui.capture.partialNumbers
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.fa

/**
 * A row on the list for a note that is still being transcribed or summarised: a
 * status chip, the covered part of a partial result if there is one, a swaying bar
 * and a caption saying what is being done.
 */
@Composable
fun ProcessingNoteRow(note: Note, modifier: Modifier = Modifier) {
    // Only Transcribing gets the first label; every other status that reaches this row shows the
    // summarising label.
    val label =
        if (note.status == NoteStatus.Transcribing) "در حال پیاده‌سازی" else "در حال جمع‌بندی"

    // Recomputed on each recomposition; the Crossfade below animates only when the resulting
    // string actually differs.
    val caption = processingMessage(note)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .noteRowDivider()
            .padding(noteRowPadding),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The weight lets the title take the remaining width so the pill stays at the row's
            // end, with long titles cut by an ellipsis.
            Text("یادداشت جدید", Modifier.weight(1f), color = DirD.ink, style = RowTitleStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            StatusPill(label, PillKind.Run)
        }
        // How many minutes of the recording a partial result already covers.
        note.partial?.let { partial ->
            val numbers = partialNumbers(partial)
            // Kept to a single unwrapped line so the bar below stays at a fixed offset.
            Text(
                text = "${fa(numbers.covered)} دقیقه اول از ${fa(numbers.total)} دقیقه",
                modifier = Modifier.padding(top = 6.dp),
                color = DirD.ink2,
                style = AppType.snippet.copy(fontSize = 12.5.sp),
                softWrap = false,
                maxLines = 1,
            )
        }
        SwayBar(
            modifier = Modifier.padding(top = 10.dp),
            thickness = 4.dp,
            track = DirD.accentWeak,
            fill = SwayFill,
        )
        // The caption fades between messages as it changes.
        Crossfade(
            targetState = caption,
            animationSpec = tween(150, easing = FastOutSlowInEasing),
            label = "caption",
        ) { message ->
            Text(
                text = message,
                color = DirD.ink2,
                style = AppType.snippet.copy(fontSize = 12.sp, lineHeight = 22.sp),
            )
        }
    }
}

/**
 * A note whose processing failed.
 */
@Composable
fun FailedNoteRow(modifier: Modifier = Modifier) = StatusNoteRow(modifier, DirD.fail, "خطا", PillKind.Bad, "آماده‌سازی این یادداشت ناموفق بود.")

/**
 * A recording in which no speech was found.
 */
@Composable
fun EmptyNoteRow(modifier: Modifier = Modifier) =
    StatusNoteRow(modifier, DirD.ink3, "بدون گفتار", PillKind.Muted, "در این ویس، گفتاری برای تبدیل به متن پیدا نشد.")

/**
 * Uses the same divider and padding as the processing row so all pending rows line up in the list.
 */
@Composable
private fun StatusNoteRow(modifier: Modifier, dot: Color, stateLabel: String, stateKind: PillKind, detail: String) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .noteRowDivider()
            .padding(noteRowPadding),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The dot colour is the only visual difference between failed and empty rows apart
            // from the texts and pill kind.
            Box(Modifier.size(7.dp).background(dot, CircleShape))
            Text("یادداشت صوتی", Modifier.weight(1f), color = DirD.ink, style = RowTitleStyle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            StatusPill(stateLabel, stateKind)
        }
        Text(detail, Modifier.fillMaxWidth().padding(top = 8.dp), color = DirD.ink2, style = AppType.snippet.copy(fontSize = 12.sp, lineHeight = 22.sp))
    }
}

/** Title style shared by the pending rows. */
private val RowTitleStyle @Composable get() = AppType.noteTitle.copy(fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 25.sp)

/** Fill colour of the swaying bar. */
private val SwayFill = Color(0xFF5772D2)

/**
 * Picks the row for a note's status: the caller's [ready] content for Ready notes,
 * the failed or empty row for those states, and the processing row otherwise.
 */
@Composable
fun NoteStateRow(note: Note, modifier: Modifier = Modifier, ready: @Composable () -> Unit) {
    // Any status other than Ready, Failed or Empty falls through to the processing row, so a newly
    // added status shows as in progress until it gets its own branch.
    when (note.status) {
        // The modifier is not passed to the ready content, so the caller's row must apply its own
        // width, divider and padding.
        NoteStatus.Ready -> ready()
        NoteStatus.Failed -> FailedNoteRow(modifier)
        NoteStatus.Empty -> EmptyNoteRow(modifier)
        else -> ProcessingNoteRow(note, modifier)
    }
}
