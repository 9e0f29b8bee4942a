/*
 * Builds the Markdown text copied for a note and shows the sheet where the user picks what to
 * copy. composeNoteForCopy trims each field, drops blank ones, and joins the remaining sections
 * with a blank line between them. NoteCopySheet offers note, raw-text and summary rows that report
 * a CopyTarget through onSelect, and CopyRow maps each row's flags onto an OptionRow.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** Joins a note's non-blank fields into one Markdown text for copying. */
fun composeNoteForCopy(
    title: String,
    summary: String,
    bodyMd: String,
    actionItems: List<String>,
    conversation: String = "",
): String = buildList {
    // Blank fields add no section, so no stray blank lines appear: title " Idea " with every other
    // field empty yields just "# Idea".
    title.trim().takeIf { it.isNotEmpty() }?.let { add("# $it") }
    summary.trim().takeIf { it.isNotEmpty() }?.let { add(it) }
    bodyMd.trim().takeIf { it.isNotEmpty() }?.let { add(it) }
    conversation.trim().takeIf { it.isNotEmpty() }?.let { add("## گفتگو\n$it") }
    // Items are trimmed and empty ones removed before the emptiness check, so a list of only blank
    // strings adds no heading.
    actionItems.map(String::trim).filter(String::isNotEmpty)
        .takeIf { it.isNotEmpty() }
        ?.let { add("## کارها\n" + it.joinToString("\n") { item -> "- $item" }) }
}.joinToString("\n\n").trim()

/**
 * "چه چیزی کپی شود؟" — one sheet offering the note, the raw text and the
 * summary as copy options.
 */
@Composable
fun NoteCopySheet(
    noteEnabled: Boolean,
    rawEnabled: Boolean,
    summaryEnabled: Boolean,
    /** Processing is still pending: the note and summary rows stay visible
     *  but disabled. */
    notReady: Boolean,
    onSelect: (CopyTarget) -> Unit,
    onDismiss: () -> Unit,
) {
    AppSheet(onDismiss = onDismiss) { close ->
        // Wraps a row action so the sheet closes before it runs.
        fun closeThen(action: () -> Unit): () -> Unit = { close(action) }
        // The header's close button sends onDismiss through close, the same path the row actions
        // take.
        SheetHeader(
            title = "چه چیزی کپی شود؟",
            onClose = { close(onDismiss) },
        )

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The note row is hidden when it is neither enabled nor pending, and shown disabled
            // with a reason while notReady holds.
            if (noteEnabled || notReady) CopyRow(
                AppIcons.note, "کپی یادداشت",
                description = "عنوان، خلاصه، متن سازمان‌یافته و کارها",
                recommended = true, enabled = noteEnabled,
                disabledReason = if (!noteEnabled) "پس از آماده‌شدن یادداشت" else null,
                onClick = closeThen { onSelect(CopyTarget.Note) },
            )
            // Unlike the other two rows, the raw-text row is always shown, only disabled when
            // rawEnabled is false.
            CopyRow(
                AppIcons.text, "کپی متن خام",
                description = "دقیقا همان چیزی که گفته‌اید، بدون ویرایش",
                recommended = false, enabled = rawEnabled,
                disabledReason = if (!rawEnabled) "هنوز متنی آماده نشده" else null,
                onClick = closeThen { onSelect(CopyTarget.RawText) },
            )
            if (summaryEnabled || notReady) CopyRow(
                AppIcons.list, "کپی خلاصه",
                description = "فقط خلاصه‌ی کوتاه",
                recommended = false, enabled = summaryEnabled,
                disabledReason = if (!summaryEnabled) "پس از آماده‌شدن یادداشت" else null,
                onClick = closeThen { onSelect(CopyTarget.Summary) },
            )
        }
    }
}

@Composable
private fun CopyRow(
    icon: ImageVector,
    title: String,
    description: String,
    recommended: Boolean,
    enabled: Boolean,
    disabledReason: String?,
    onClick: () -> Unit,
) {
    // A disabled row shows its reason instead of the description, and only an enabled recommended
    // row gets the badge.
    OptionRow(
        title = title,
        onClick = onClick,
        icon = icon,
        subtitle = disabledReason ?: description,
        tone = if (recommended) OptionTone.Recommended else OptionTone.Normal,
        enabled = enabled,
        disabledAlpha = 0.45f,
        leading = if (recommended && enabled) RecommendedCopyBadge.content else null,
        trailing = if (enabled) CopyRowIcon.content else null,
    )
}
