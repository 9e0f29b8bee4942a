/*
 * Renders markdown one line at a time. Each trimmed line is tried against five line patterns, and
 * the first case that fits, in a fixed order, picks a heading, list item, quote, spacer or
 * paragraph. Text in every case then passes through the editor's bold transformation. A counter
 * numbers the headings for the position callback.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.ui.editor.BoldMarkupTransformation
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/**
 * At most six hashes followed by whitespace: "####### x" and "#tag" do not match and fall through
 * to a paragraph.
 */
private val HEADING = Regex("^(#{1,6})\\s+(.*)")
/**
 * This case must be tested before BULLET, because "- [x] done" also matches BULLET, which would
 * show the brackets as text.
 */
private val CHECK = Regex("^[-*+]\\s+\\[([ xX])]\\s+(.*)")
private val BULLET = Regex("^[-*+]\\s+(.*)")
/**
 * Both "3." and "3)" match, and the item is always shown with a dot.
 */
private val NUMBER = Regex("^(\\d+)[.)]\\s+(.*)")
private val QUOTE = Regex("^>\\s?(.*)")

/** `**bold**` spans shown bold, their markers hidden, as the block editor shows them. */
private fun inline(s: String): AnnotatedString = BoldMarkupTransformation.filter(AnnotatedString(s)).text

/**
 * A note body written in markdown, line by line: headings (`#` to `######`), bullets, checklist
 * items, numbered items, quotes and paragraphs, with `**bold**` inside any of them. Other markup
 * (tables, formulas) shows as written. For the i-th heading, [onHeadingOffset] receives i and the
 * heading's coordinates once laid out. The text is masked from session replay.
 */
@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    onHeadingOffset: ((Int, LayoutCoordinates) -> Unit)? = null,
) {
    // A plain local counter that restarts at 0 on every composition, so the indexes follow heading
    // order in the current text.
    var headings = 0
    Column(modifier.fillMaxWidth().postHogMask(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Trimming drops indentation, so nested list items show at the top level.
        text.lines().forEach { raw ->
            val line = raw.trim()
            val heading = HEADING.find(line)
            val check = CHECK.find(line)
            val bullet = BULLET.find(line)
            val number = NUMBER.find(line)
            val quote = QUOTE.find(line)
            when {
                line.isEmpty() -> Spacer(Modifier.height(2.dp))
                heading != null -> {
                    // Post-increment numbering: for "# A", a text line, then "## B", A gets index
                    // 0 and B gets index 1. Other lines do not count.
                    val index = headings++
                    val level = heading.groupValues[1].length
                    // The callback runs each time layout reports the heading's position, which can
                    // happen more than once.
                    Text(
                        inline(heading.groupValues[2]),
                        modifier = if (onHeadingOffset != null) Modifier.onGloballyPositioned { onHeadingOffset(index, it) } else Modifier,
                        color = DirD.ink,
                        style = when (level) {
                            // Level 1 uses lg, level 2 uses md, and levels 3 to 6 share md shrunk
                            // to 14.5sp.
                            1 -> AppType.lg
                            2 -> AppType.md
                            else -> AppType.md.copy(fontSize = 14.5.sp)
                        },
                    )
                }
                // Only a space means unchecked; "x" or "X" shows a ticked box. The box is plain
                // text and cannot be tapped.
                check != null -> Item(if (check.groupValues[1] == " ") "☐" else "☑", check.groupValues[2])
                bullet != null -> Item("•", bullet.groupValues[1])
                number != null -> Item("${number.groupValues[1]}.", number.groupValues[2])
                // IntrinsicSize.Min makes the row as tall as its text, which gives the
                // fillMaxHeight bar below a height to fill.
                quote != null -> Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(DirD.aline))
                    Text(inline(quote.groupValues[1]), color = DirD.ink2, style = AppType.body)
                }
                else -> Text(inline(line), color = DirD.body, style = AppType.body)
            }
        }
    }
}

/**
 * The marker and the text are separate Texts, so wrapped lines stay aligned with the start of the
 * text rather than under the marker.
 */
@Composable
private fun Item(marker: String, text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(marker, color = DirD.ink3, style = AppType.body)
        Text(inline(text), color = DirD.body, style = AppType.body)
    }
}
