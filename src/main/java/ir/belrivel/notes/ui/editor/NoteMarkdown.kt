package ir.belrivel.notes.ui.editor

import java.util.concurrent.atomic.AtomicLong

private val blockIds = AtomicLong()

/** Ids only need to differ within a process; they are never saved. */
fun nextBlockId(): Long = blockIds.incrementAndGet()

private val HeadingLine = Regex("""^(#{1,6})(?:\s+(.*))?$""")
private val ChecklistLine = Regex("""^(\s*)([-*+]) \[([ xX])\](?:\s+(.*))?$""")
private val BulletLine = Regex("""^(\s*)([-*+])(?:\s+(.*))?$""")
private val NumberedLine = Regex("""^(\s*)(\d{1,9})\.(?:\s+(.*))?$""")
private val QuoteLine = Regex("""^>\s?(.*)$""")

/**
 * Splits a note body into one block per line. Blank lines only set gap on the next block; code
 * fences, $$ math and | tables are kept whole as [LockedBlock]s.
 */
fun editableNoteBlocks(markdown: String): List<NoteBlock> {
    val lines = markdown.replace("\r\n", "\n").split('\n').map { it.trimEnd() }
    val out = mutableListOf<NoteBlock>()
    var gap = false
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val lead = line.trimStart()
        if (lead.isEmpty()) {
            gap = out.isNotEmpty(); i++; continue
        }
        // Last line index (inclusive) of a locked block starting here, or -1.
        val lockEnd = when {
            lead.startsWith("```") || lead.startsWith("~~~") -> {
                val fence = lead.take(3)
                (i + 1 until lines.size).firstOrNull { lines[it].trimStart().startsWith(fence) } ?: lines.lastIndex
            }
            lead.startsWith("$$") ->
                if (lead.length > 2 && lead.endsWith("$$")) i
                else (i + 1 until lines.size).firstOrNull { lines[it].endsWith("$$") } ?: lines.lastIndex
            lead.startsWith("|") ->
                (i until lines.size).takeWhile { lines[it].trimStart().startsWith("|") }.last()
            else -> -1
        }
        val g = gap
        gap = false
        if (lockEnd >= 0) {
            val kind = when (lead[0]) {
                '$' -> LockedKind.Math
                '|' -> LockedKind.Table
                else -> LockedKind.Code
            }
            out += LockedBlock(lines.subList(i, lockEnd + 1).joinToString("\n"), kind, g)
            i = lockEnd + 1
            continue
        }
        out += HeadingLine.matchEntire(line)?.let { m ->
            HeadingBlock(m.groupValues[1].length, m.groupValues[2], g)
        } ?: ChecklistLine.matchEntire(line)?.let { m ->
            ChecklistBlock(m.groupValues[4], m.groupValues[3] != " ", m.groupValues[1], m.groupValues[2], g)
        } ?: BulletLine.matchEntire(line)?.let { m ->
            BulletBlock(m.groupValues[3], m.groupValues[1], m.groupValues[2], g)
        } ?: NumberedLine.matchEntire(line)?.let { m ->
            NumberedBlock(m.groupValues[3], m.groupValues[2].toInt(), m.groupValues[1], g)
        } ?: QuoteLine.matchEntire(line)?.let { m ->
            QuoteBlock(m.groupValues[1], g)
        } ?: ParagraphBlock(line, g)
        i++
    }
    return out
}

/**
 * Writes blocks back one per line, with a blank line before each block that has gap. A run of
 * adjacent numbered items is numbered on from its first, as the editor shows it.
 */
fun serializeNoteBlocks(blocks: List<NoteBlock>): String {
    val sb = StringBuilder()
    var number = 0
    blocks.forEachIndexed { i, b ->
        if (i > 0) sb.append(if (b.gap) "\n\n" else "\n")
        if (b is NumberedBlock) {
            number = if (i > 0 && !b.gap && blocks[i - 1] is NumberedBlock) number + 1 else b.number
        }
        val line = when (b) {
            is ParagraphBlock -> b.text
            is HeadingBlock -> "#".repeat(b.level) + " " + b.text
            is BulletBlock -> "${b.indent}${b.marker} ${b.text}"
            is NumberedBlock -> "${b.indent}$number. ${b.text}"
            is ChecklistBlock -> "${b.indent}${b.marker} [${if (b.checked) "x" else " "}] ${b.text}"
            is QuoteBlock -> "> " + b.text
            is LockedBlock -> b.source
        }
        sb.append(line.trimEnd())
    }
    return sb.toString()
}

/** The same markdown as the editor would save it: CRLF, blank-line runs and trailing spaces fall away. */
fun normalizeNoteMarkdown(markdown: String): String = serializeNoteBlocks(editableNoteBlocks(markdown))

/** The text a block's field edits; a locked block shows its whole source. */
fun getBlockText(block: NoteBlock): String = when (block) {
    is ParagraphBlock -> block.text
    is HeadingBlock -> block.text
    is BulletBlock -> block.text
    is NumberedBlock -> block.text
    is ChecklistBlock -> block.text
    is QuoteBlock -> block.text
    is LockedBlock -> block.source
}

/** The block with its field's text; a locked block is never edited and comes back unchanged. */
fun withText(block: NoteBlock, text: String): NoteBlock = when (block) {
    is ParagraphBlock -> block.copy(text = text)
    is HeadingBlock -> block.copy(text = text)
    is BulletBlock -> block.copy(text = text)
    is NumberedBlock -> block.copy(text = text)
    is ChecklistBlock -> block.copy(text = text)
    is QuoteBlock -> block.copy(text = text)
    is LockedBlock -> block
}

fun isListItem(block: NoteBlock): Boolean =
    block is BulletBlock || block is NumberedBlock || block is ChecklistBlock

/**
 * Start offsets of the ** markers, paired in order as (open, close); a last unpaired marker is
 * left as text.
 */
fun boldMarkerPairs(text: String): List<Pair<Int, Int>> {
    val pairs = mutableListOf<Pair<Int, Int>>()
    var open = -1
    var at = text.indexOf("**")
    while (at >= 0) {
        if (open < 0) open = at else { pairs += open to at; open = -1 }
        at = text.indexOf("**", at + 2)
    }
    return pairs
}

/** First raw offset that is not a hidden ** marker character. */
fun firstVisibleOffset(text: String): Int {
    val hidden = boldMarkerPairs(text).flatMap { (o, c) -> listOf(o, o + 1, c, c + 1) }.toSet()
    var i = 0
    while (i in hidden) i++
    return i
}

/**
 * Bold on or off for the raw selection [start, end). Inside a bold pair (markers included) the
 * pair's markers are removed; otherwise the selection is wrapped in **, and a bare caret gets an
 * empty pair to type into. Gives the new text and the new selection as first..last (last is its
 * end offset).
 */
fun toggleBoldSource(text: String, start: Int, end: Int): Pair<String, IntRange> {
    val pair = boldMarkerPairs(text).firstOrNull { (o, c) -> start >= o && end <= c + 2 }
    if (pair != null) {
        val (o, c) = pair
        val out = text.substring(0, o) + text.substring(o + 2, c) + text.substring(c + 2)
        return out to (start.coerceIn(o + 2, c) - 2)..(end.coerceIn(o + 2, c) - 2)
    }
    val out = text.substring(0, start) + "**" + text.substring(start, end) + "**" + text.substring(end)
    return out to (start + 2)..(end + 2)
}
