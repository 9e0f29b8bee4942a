package ir.belrivel.notes.util

/** Trim and collapse internal whitespace into single spaces. */
fun normalizeTag(raw: String): String = raw.trim().replace(Regex("\\s+"), " ")

/**
 * Returns [tags] with every occurrence of [from] replaced by the normalized [to], or
 * — when that name already exists (in this list) — with [from] *merged* (removed),
 * so the new name appears at most once. Returns [tags] unchanged when the target is
 * empty after normalization, equals [from], or [from] is not in the list. We replace
 * in place (or take out) rather than re-append, so a renamed tag keeps its position.
 */
fun replaceTag(tags: List<String>, from: String, to: String): List<String> {
    val name = normalizeTag(to)
    // An unknown source or an unchanged name returns the same list instance.
    if (name.isEmpty() || from !in tags || name == from) return tags
    // Renaming a to b gives [b, c] for both [a, b, c] and [a, c].
    return if (name in tags) tags.filter { it != from }
    else tags.map { if (it == from) name else it }
}

/** A friendly, Persian "used by" label, e.g. "۳ یادداشت" or "۲ یادداشت و ۱ کار".
 *  Empty when the tag is on nothing. */
fun tagUsageLabel(notes: Int, tasks: Int): String {
    // Counts of zero or less are omitted, so both zero yields an empty string.
    val parts = buildList {
        if (notes > 0) add(fa(notes) + " یادداشت")
        if (tasks > 0) add(fa(tasks) + " کار")
    }
    return parts.joinToString(" و ")
}
