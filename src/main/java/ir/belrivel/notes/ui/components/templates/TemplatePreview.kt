/*
 * Draws a schematic preview of a note template from a list of TemplateBlock values. A caption sits
 * above a rounded, bordered card that stacks one column per block, each with its trimmed title and
 * a fixed set of grey placeholder bars. Paragraph-shaped blocks get plain bars, and every other
 * shape gets bars led by a small dot. Bar widths come from the private width lists at the bottom,
 * which all blocks share, so the preview shows structure only and never real content.
 */
package ir.belrivel.notes.ui.components.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.data.SHAPE_PARAGRAPH
import ir.belrivel.notes.data.TemplateBlock
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/**
 * پیش‌نمایش ساختار یک قالب: برای هر بخش یک عنوان و چند خط نقش‌گیر (خط
 * زیردار برای پاراگراف، نقطه‌دار برای فهرست) نشان می‌دهد تا کاربر ببیند قالب
 * یادداشتش چه شکلی می‌گیرد.
 *
 * @param blocks بخش‌های قالب.
 */
@Composable
fun TemplatePreview(blocks: List<TemplateBlock>, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "یادداشت‌های این قالب این شکل را دارند. بخشی که در صدا چیزی برایش " +
                "نیست، نمی‌آید.",
            modifier = Modifier.padding(bottom = 10.dp),
            color = DirD.ink2,
            style = AppType.sm.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Normal, lineHeight = 21.sp),
        )
        // The card carries one contentDescription, so accessibility services announce it as a
        // single labelled preview.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(DirD.surface, RoundedCornerShape(12.dp))
                .border(1.dp, DirD.line, RoundedCornerShape(12.dp))
                .padding(14.dp)
                .semantics { contentDescription = "پیش‌نمایش یادداشت" },
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // With no blocks, a dim hint fills the card, and the forEach below then draws nothing.
            if (blocks.isEmpty()) {
                Text("هنوز بخشی نیست.", color = DirD.ink3, style = AppType.xs.copy(fontWeight = FontWeight.Normal))
            }
            blocks.forEach { b ->
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Trimming makes a whitespace-only title count as empty, so a title of "  "
                    // shows the untitled fallback in the dimmer ink3 colour.
                    val title = b.title.trim()
                    Text(
                        text = title.ifEmpty { "بخش بی‌عنوان" },
                        modifier = Modifier.padding(bottom = 1.dp),
                        color = if (title.isNotEmpty()) DirD.ink else DirD.ink3,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppType.sm.copy(fontSize = 13.5.sp, fontWeight = FontWeight.Bold),
                    )
                    // Only an exact match with SHAPE_PARAGRAPH picks the paragraph bars; any other
                    // shape value, including an unknown one, falls through to the dotted list
                    // rendering.
                    if (b.shape == SHAPE_PARAGRAPH) {
                        ParaWidths.forEach { w ->
                            Box(Modifier.fillMaxWidth(w).height(8.dp).background(DirD.line, BarShape))
                        }
                    } else {
                        ListWidths.forEach { w ->
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.spacedBy(7.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(Modifier.size(5.dp).background(DirD.ink3, CircleShape))
                                // The width fraction is taken inside the Row, which has already
                                // placed the 5dp dot, not against the full card width.
                                Box(Modifier.fillMaxWidth(w).height(8.dp).background(DirD.line, BarShape))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Three paragraph bars per block: two full-width, then a last one at 62% that ends the block like
 * a short final line.
 */
private val ParaWidths = listOf(1f, 1f, 0.62f)
/**
 * Two list bars per block, at 86% and 64%, so the rows differ in length.
 */
private val ListWidths = listOf(0.86f, 0.64f)
/**
 * A 4dp corner radius is half the 8dp bar height, so both ends of every bar are fully rounded.
 */
private val BarShape = RoundedCornerShape(4.dp)
