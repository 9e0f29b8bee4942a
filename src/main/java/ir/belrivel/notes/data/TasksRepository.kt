/*
 * Holds the task list in memory as a StateFlow and writes every change to TasksCache. Until attach
 * sets the context, persist does nothing, and attach also fills the list from the cache once if it
 * is still empty. Each change replaces the whole list and queues a write of that snapshot.
 */
package ir.belrivel.notes.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object TasksRepository {
    private var appContext: Context? = null
    private val _tasks = MutableStateFlow<List<Task>>(emptyList())
    val tasks: StateFlow<List<Task>> = _tasks.asStateFlow()

    fun attach(context: Context) {
        // Only the first call has any effect, so a later call with another context changes
        // nothing.
        if (appContext != null) return
        appContext = context.applicationContext
        if (_tasks.value.isEmpty()) {
            val cached = TasksCache.load(appContext!!)
            if (cached.isNotEmpty()) setAll(cached)
        }
    }

    fun setAll(list: List<Task>) {
        // Open tasks first, then newest first.
        _tasks.value = list.sortedWith(compareBy({ it.done }, { -it.createdAt }))
        persist()
    }

    fun upsert(task: Task) {
        // Removing any copy with the same id keeps ids unique, and setAll re-sorts, so the task's
        // place depends on its fields.
        val current = _tasks.value.filter { it.id != task.id }
        setAll(listOf(task) + current)
    }

    fun removeId(id: String) {
        // Filtering keeps the existing sorted order, so no re-sort is needed here.
        _tasks.value = _tasks.value.filter { it.id != id }
        persist()
    }

    fun find(id: String): Task? = _tasks.value.find { it.id == id }

    // One write at a time, in the order they were launched.
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    private fun persist() {
        val ctx = appContext ?: return
        val snapshot = _tasks.value
        ioScope.launch { TasksCache.save(ctx, snapshot) }
    }
}
