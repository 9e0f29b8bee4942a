/*
 * Checks filterTasks on three fixed tasks by status, tag and free-text query, and the results keep
 * the input order.
 */
package ir.belrivel.notes.ui.screens

import ir.belrivel.notes.data.Task
import org.junit.Assert.assertEquals
import org.junit.Test

class TasksFilteringTest {
  /**
   * Fills the fields filterTasks ignores with fixed values. The third task also carries the
   * go:record action tag.
   */
  private fun task(id: String, text: String, done: Boolean, vararg tags: String) =
    Task(id, null, null, text, done, tags.toList(), "user", 0, 0)

  private val tasks = listOf(
    task("a", "Call Sara", false, "work"),
    task("b", "Buy bread", true, "home"),
    task("c", "Send report", false, "work", "go:record"),
  )

  private fun ids(status: TaskFilter, tag: String? = null, q: String = "") = filterTasks(tasks, status, tag, q).map { it.id }

  @Test
  fun filtersByStatusTagAndQuery() {
    assertEquals(listOf("a", "c"), ids(TaskFilter.Open))
    assertEquals(listOf("b"), ids(TaskFilter.Done))
    // With All, the status doesn't narrow the list, and the exact tag "work" keeps both work
    // tasks.
    assertEquals(listOf("a", "c"), ids(TaskFilter.All, tag = "work"))
    // The query ignores case and matches text or a visible tag, never a go: action tag.
    assertEquals(listOf("a"), ids(TaskFilter.All, q = "  SARA "))
    // A partial tag is enough to match.
    assertEquals(listOf("b"), ids(TaskFilter.All, q = "hom"))
    assertEquals(emptyList<String>(), ids(TaskFilter.All, q = "record"))
  }
}
