/*
 * Keeps the tasks that pass all three filters: completion status, an exact tag, and a
 * case-insensitive text query. Original order is kept.
 */
package ir.belrivel.notes.ui.screens

import ir.belrivel.notes.data.Task
import ir.belrivel.notes.util.visibleTags

/** Filters the Tasks tab by status + tag + query. */
fun filterTasks(
    tasks: List<Task>, status: TaskFilter, tag: String?, query: String = ""
): List<Task> {
    // A query of only spaces trims to empty, so it matches every task. The tag filter checks all
    // tags, but the query searches only visibleTags.
    val q = query.trim().lowercase()
    return tasks.filter {
        (when (status) {
            TaskFilter.Open -> !it.done
            TaskFilter.Done -> it.done
            TaskFilter.All -> true
        }) &&
            (tag == null || tag in it.tags) &&
            (q.isEmpty() || it.text.lowercase().contains(q) ||
                visibleTags(it.tags).any { t -> t.lowercase().contains(q) })
    }
}
