package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa

/**
 * Meta line under the title: "{date} · {N} گوینده ..." — the speaker part only when
 * speakerCount >= 2. Two optional links follow: the TOC link (only shown when sectionCount >= 3)
 * and the "✓ منتشر شده" marker (only shown when published). Both callbacks are optional.
 */
@Composable
fun NoteMetaLine(
    dateText: String,
    modifier: Modifier = Modifier,
    speakerCount: Int = 0,
    sectionCount: Int = 0,
    onTocTap: (() -> Unit)? = null,
    published: Boolean = false,
    onPublishedTap: (() -> Unit)? = null,
) {
    // Each piece is its own FlowRow item and never wraps internally, so a too-narrow row moves
    // whole pieces to the next line, possibly leaving a separator at a line end.
    FlowRow(modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(dateText, style = MetaStyle, color = DirD.ink3, softWrap = false, maxLines = 1)
        // A count of 0 or 1 shows no speaker part and no separator.
        if (speakerCount >= 2) {
            Separator()
            Text("${fa(speakerCount)} گوینده", style = MetaStyle, color = DirD.ink3, softWrap = false, maxLines = 1)
        }
        // The TOC link only appears once there are at least 3 sections.
        if (sectionCount >= TOC_MIN_HEADINGS) {
            Separator()
            // With a null onTocTap the link still shows, styled as a link but not clickable.
            MetaLink("فهرست (${fa(sectionCount)} بخش)", DirD.accent, onTocTap)
        }
        if (published) {
            Separator()
            MetaLink("✓ منتشر شده", DirD.ok, onPublishedTap)
        }
    }
}
/** Small accent pill at the meta line's end. Name is supplied by the caller. */
@Composable
fun NoteTemplatePill(templateName: String, onTap: () -> Unit, enabled: Boolean = true) {
    val label = "قالب: $templateName"
    // The pill is announced as one merged button node, rebuilt only when the label changes.
    val pillSemantics = remember(label) {
        {
            props: SemanticsPropertyReceiver ->
            props.contentDescription = "$label. تغییر قالب"
            props.role = Role.Button
        }
    }
    // Clip comes before background and clickable so both follow the pill shape. Padding comes
    // after clickable, so the padded area is part of the tap target. When disabled the pill stays
    // visible at 0.55 alpha but ignores taps.
    Row(modifier = Modifier.alpha(if (enabled) 1f else 0.55f)
                .clip(Shapes.pill)
                .background(DirD.accentWeak, Shapes.pill)
                .clickable(enabled = enabled, onClick = onTap)
                .semantics(mergeDescendants = true, properties = pillSemantics)
                .padding(horizontal = 10.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Children's own semantics are cleared so the enclosing merged block is the single
        // a11y node per label instead of the pill, the text and the icon each adding one.
        Text(label,
                modifier = Modifier.clearAndSetSemantics { },
                style = MetaStyle.copy(fontWeight = FontWeight.SemiBold), color = DirD.accent,
                softWrap = false, maxLines = 1)
        AppIcon(AppIcons.chevronD, 14.dp, DirD.accent)
    }
}
@Composable
private fun Separator() {
    Text("·", style = MetaStyle, color = SeparatorColor, softWrap = false, maxLines = 1)
}
@Composable
private fun MetaLink(text: String, color: Color, onTap: (() -> Unit)?) {
    // A null onTap leaves the text plain, with no click handling. Otherwise taps work but show no
    // ripple, since indication is null.
    val modifier =
        if (onTap != null) Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = onTap)
        else Modifier
    Text(text, style = MetaStyle.copy(fontWeight = FontWeight.SemiBold), color = color, modifier = modifier,
            softWrap = false, maxLines = 1)
}
/**
 * Links reuse this style with only the weight raised to SemiBold.
 */
private val MetaStyle = AppType.chip.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Normal)
private val SeparatorColor = Color(0xFFC3C9D3)
