package ir.belrivel.notes.data

import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.util.fa
import java.util.UUID

// Pure composer-form logic for the structured template blocks.

const val MAX_BLOCKS = 8
const val MAX_BLOCK_TITLE = 40
const val MAX_BLOCK_INSTRUCTION = 600
const val SHAPE_LIST = "list"
const val SHAPE_PARAGRAPH = "paragraph"

// Codepoint caps on the style note and the freeform prompt.
const val MAX_STYLE = 300
const val MAX_PROMPT = 4000

private const val MAX_TITLE = 40

/**
 * One opaque id per block, minted where a block enters the draft — a preset
 * pick, the auto-seeded defaults, or "blank block" — so reorder/undo/restore
 * move blocks as single units.
 */
private fun newId(): String = UUID.randomUUID().toString()

/** A new block pre-filled from [p], remembering the preset it came from. */
fun blockFromPreset(p: BlockPreset): TemplateBlock = TemplateBlock(
    id = newId(), title = p.title, instruction = p.instruction, shape = p.shape, preset = p.key,
)

/** The composer's "+ blank block" path: empty manual field, default shape. */
fun customBlock(): TemplateBlock = TemplateBlock(
    id = newId(), title = "", instruction = "", shape = SHAPE_LIST,
)

/** A fresh composer's preset blocks: the "summary" and "key_points" presets,
 *  in that order (missing ones skipped). */
fun defaultBlocks(presets: List<BlockPreset>): List<TemplateBlock> =
    listOf("summary", "key_points").mapNotNull { key -> presets.firstOrNull { it.key == key } }.map(::blockFromPreset)

/** Presets not already used by a block — what the "+ add block" chooser
 *  still offers. */
fun unusedPresets(blocks: List<TemplateBlock>, presets: List<BlockPreset>): List<BlockPreset> {
    // Blocks without a preset hide nothing from the chooser.
    val used = blocks.mapNotNull { it.preset }.toSet()
    return presets.filterNot { it.key in used }
}

/** Moves one block; no-op on same index or out-of-range indices. */
fun moveBlock(blocks: List<TemplateBlock>, from: Int, to: Int): List<TemplateBlock> {
    if (from == to || from !in blocks.indices || to !in blocks.indices) return blocks
    // removeAt runs first, so [to] indexes the shortened list: moving 0 to 2 in [A, B, C] gives
    // [B, C, A]. Because [to] is below the old size, it is at most the new size, which add
    // accepts.
    return blocks.toMutableList().apply { add(to, removeAt(from)) }
}

/** Instruction edit: an edit that lands on an UNCHANGED preset instruction
 *  keeps the provenance, so a preset re-selected in the editor does not
 *  register the block as edited; typing it away marks the block custom. */
fun editInstruction(b: TemplateBlock, text: String, presets: List<BlockPreset>): TemplateBlock {
    // A block with no preset stays custom whatever text lands in it.
    val key = b.preset ?: return b.copy(instruction = text)
    val preset = presets.firstOrNull { it.key == key }
    // A preset key missing from [presets] cannot match, so the edit drops the provenance even when
    // the text is unchanged.
    return if (preset != null && preset.instruction == text) b.copy(instruction = text)
    else b.copy(instruction = text, preset = null)
}

/** Whether two block lists carry identical composable content — trimmed
 *  title/instruction and shape; the draft-vs-template change test. */
fun sameBlocks(a: List<TemplateBlock>?, b: List<TemplateBlock>?): Boolean {
    // A null list compares equal to an empty one.
    val x = a.orEmpty()
    val y = b.orEmpty()
    return x.size == y.size && x.indices.all { i ->
        // Neither id nor preset provenance is part of the compared content.
        x[i].title.trim() == y[i].title.trim() &&
            x[i].instruction.trim() == y[i].instruction.trim() && x[i].shape == y[i].shape
    }
}

/**
 * Undo-delete restore: re-inserts [block] at the clamped [index] when the
 * block cap allows. Null otherwise → the caller keeps the current list and
 * drops the snack.
 */
fun restoreBlock(blocks: List<TemplateBlock>, index: Int, block: TemplateBlock): List<TemplateBlock>? {
    // Checked before inserting, so a list already holding MAX_BLOCKS blocks is never pushed past
    // the cap.
    if (blocks.size >= MAX_BLOCKS) return null
    // The clamp uses the list's current size, so an index past the end appends: index 9 into three
    // blocks inserts at 3, and a negative index inserts at 0.
    return blocks.toMutableList().apply { add(index.coerceIn(0, size), block) }
}

/** Codepoint length — NOT UTF-16 units, which double-count emoji. */
fun codePointLength(s: String): Int = s.codePointCount(0, s.length)

/** Maxlength helper: accept an edit within [max] codepoints (or any
 *  deletion), so over-cap edits are rejected here while text that is
 *  already over the cap can still be shortened. */
fun acceptsEdit(next: String, current: String, max: Int): Boolean =
    codePointLength(next) <= max || next.length < current.length

/** Why the blocks can't save, or null when they can (≥1 block, ≤[MAX_BLOCKS],
 *  every title non-blank, and ≤[MAX_BLOCK_TITLE] codepoints). Instructions
 *  may be blank — a title-only heading is allowed. */
fun blocksError(blocks: List<TemplateBlock>): String? = when {
    blocks.isEmpty() -> "حداقل یک بخش لازم است"
    blocks.size > MAX_BLOCKS -> "حداکثر ${fa(MAX_BLOCKS)} بخش"
    else -> blocks.withIndex().firstOrNull { (_, b) ->
        val t = b.title.trim()
        // Trimmed before both checks, so surrounding spaces neither fill nor lengthen a title; 40
        // emoji (80 UTF-16 units) still pass.
        t.isEmpty() || codePointLength(t) > MAX_BLOCK_TITLE
    }?.let { (i, b) ->
        val n = i + 1
        // Only the first offending block is reported, numbered from 1 for display.
        if (b.title.trim().isEmpty()) "عنوان بخش ${fa(n)} را بنویس"
        else "عنوان بخش ${fa(n)} کوتاه‌تر باشد"
    }
}

/** Maps a catalogue template to an editable form; without a template, a
 *  fresh form seeded with [defaultBlocks]. */
fun formFromTemplate(t: ApiClient.Template?, presets: List<BlockPreset>): TemplateFormValue =
    if (t == null) TemplateFormValue(
        name = "",
        blocks = defaultBlocks(presets),
        style = "",
        prompt = "",
        detailLevel = ApiClient.TemplateSettings.DETAIL_STANDARD,
        outputLanguage = ApiClient.TemplateSettings.LANG_FA,
        extractActions = true,
    ) else TemplateFormValue(
        name = t.name,
        blocks = t.blocks.takeUnless { it.isNullOrEmpty() }?.map { block ->
            // Blocks without an id get one here, so every block entering the
            // editable form can be told apart for reorder/undo/restore.
            if (block.id.isBlank()) block.copy(id = newId()) else block
        },
        // A blocks template carries its optional free-text style note
        // separately, and its prompt is not used.
        style = if (t.blocks.isNullOrEmpty()) "" else t.style.orEmpty(),
        prompt = if (t.blocks.isNullOrEmpty()) t.prompt else "",
        detailLevel = ApiClient.TemplateSettings.detailLevelOrDefault(t.detailLevel),
        outputLanguage = ApiClient.TemplateSettings.outputLanguageOrDefault(t.outputLanguage),
        extractActions = t.extractActions,
    )

/** Why the form can't save, or null. */
fun formError(v: TemplateFormValue, showName: Boolean): String? = when {
    // Whitespace-only names count as empty.
    showName && v.name.trim().isEmpty() -> "نام قالب را بنویس"
    // With blocks present the prompt is never checked; the result is blocksError's, including its
    // null.
    v.blocks != null -> blocksError(v.blocks)
    v.prompt.trim().isEmpty() -> "دستور ساخت یادداشت را بنویس"
    else -> null
}

fun saveBodyOf(f: TemplateFormValue): TemplateSaveBody {
    val base = TemplateSaveBody(
        name = f.name.trim(),
        extractActions = f.extractActions,
        detailLevel = f.detailLevel,
        outputLanguage = f.outputLanguage,
    )
    // Only one kind of content is filled in: blocks with the style note, or the trimmed prompt.
    return if (f.blocks != null) base.copy(
        // Trim at the boundary: what the user sees trimmed is what is sent.
        blocks = f.blocks.map { it.copy(title = it.title.trim(), instruction = it.instruction.trim()) },
        style = f.style.trim(),
    ) else base.copy(prompt = f.prompt.trim())
}

/**
 * The event for a successful template save. No content, no ids: counts and
 * shape only. Method "blocks" when the draft carries structured blocks,
 * else "freeform".
 */
fun savedEventOf(f: TemplateFormValue): TemplateSavedEvent =
    f.blocks?.let { list ->
        TemplateSavedEvent(
            "blocks",
            list.size,
            list.count { it.preset != null },
            list.count { it.preset == null },
            f.style.trim().isNotEmpty(),
        )
    } ?: TemplateSavedEvent("freeform", 0, 0, 0, false)
