/*
 * Draws a rounded card for a partially captured note, plus a labelled divider for the same note.
 * The card's fill, border, icon and icon tint depend only on whether the state is PlanActive,
 * while its title and body text come from helper functions given the partial, the state and the
 * variant. A full-width primary button below the text either picks a file (NoTail state) or
 * continues (every other state). A failure-coloured message appears under the button only when
 * info is non-empty.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.data.Partial
import ir.belrivel.notes.ui.capture.PICK_FILE_LABEL
import ir.belrivel.notes.ui.capture.PartialStripState
import ir.belrivel.notes.ui.capture.continueLabel
import ir.belrivel.notes.ui.capture.dividerLabel
import ir.belrivel.notes.ui.capture.partialNumbers
import ir.belrivel.notes.ui.capture.stripLine
import ir.belrivel.notes.ui.capture.stripTitle
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.DirD

private val StripShape = RoundedCornerShape(14.dp)
private val OkStripLine = Color(0xFFBFEBD3)
private val DividerInk = Color(0xFF687080)

@Composable
fun PartialNoteStrip(
    partial: Partial,
    variant: String,
    state: PartialStripState,
    onContinue: () -> Unit,
    onPickFile: () -> Unit,
    modifier: Modifier = Modifier,
    /** Shows the button disabled. */
    disabled: Boolean = false,
    info: String = "",
) {
    // Only PlanActive gets the ok palette; every other state, NoTail included, uses the accent
    // colours.
    val plan = state == PartialStripState.PlanActive
    val bg = if (plan) DirD.okWeak else DirD.accentWeak
    val line = if (plan) OkStripLine else DirD.aline

    // The clip comes before the background and border so the content, the fill and the outline all
    // share the same 14dp rounded shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(StripShape)
            .background(bg, StripShape)
            .border(1.dp, line, StripShape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The Row aligns its children to the top, so the 2dp top padding nudges the icon down
            // to line up with the first line of the title.
            AppIcon(
                if (plan) AppIcons.checkCircle else AppIcons.bars,
                20.dp, if (plan) DirD.ok else DirD.accent,
                Modifier.padding(top = 2.dp),
            )
            // With weight(1f) the text column takes all the width left after the icon and the
            // spacing, so long text wraps instead of pushing the icon aside.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    stripTitle(partial, state),
                    color = DirD.ink,
                    style = AppType.sm.copy(fontSize = 13.5.sp, fontWeight = FontWeight.Bold, lineHeight = 23.sp),
                )
                Text(
                    stripLine(partial, state, variant),
                    color = DirD.body,
                    style = AppType.sm.copy(fontSize = 12.sp, lineHeight = 21.6.sp),
                )
            }
        }
        // NoTail is the only state that swaps both the label and the callback to file picking. In
        // every other state the label is built from the remaining count that partialNumbers
        // reports, and a tap calls onContinue. Setting disabled changes only whether the button is
        // enabled.
        AppButton(
            text = if (state == PartialStripState.NoTail) PICK_FILE_LABEL
            else continueLabel(partialNumbers(partial).remaining),
            kind = BtnKind.Primary,
            enabled = !disabled,
            onClick = if (state == PartialStripState.NoTail) onPickFile else onContinue,
            modifier = Modifier.fillMaxWidth(),
        )
        // Optional message shown below the button.
        if (info.isNotEmpty()) {
            // When info is empty this Text is never emitted, so spacedBy adds no 10dp gap under
            // the button.
            Text(
                info,
                color = DirD.fail,
                style = AppType.sm.copy(fontSize = 12.sp, lineHeight = 21.6.sp),
            )
        }
    }
}

/** Divider line with the partial's label in the middle. */
@Composable
fun PartialDivider(partial: Partial, modifier: Modifier = Modifier) {
    // The two 1dp boxes both have weight 1f, so they split the leftover width equally and keep the
    // label centred.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.weight(1f).height(1.dp).background(DirD.aline))
        // With softWrap off and maxLines set to 1, the label always stays on a single line, and
        // the two rules shrink to make room for it.
        Text(
            dividerLabel(partial),
            color = DividerInk,
            style = AppType.sm.copy(fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold),
            softWrap = false,
            maxLines = 1,
        )
        Box(Modifier.weight(1f).height(1.dp).background(DirD.aline))
    }
}

@Preview
@Composable
private fun PartialNoteStripPreview() {
    // The sample content is wrapped in AvajeTheme so the preview renders inside the app theme.
    AvajeTheme {
        PartialNoteStripSamples.content()
    }
}
