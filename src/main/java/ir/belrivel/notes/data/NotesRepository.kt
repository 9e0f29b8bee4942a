package ir.belrivel.notes.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory cache of the notes list, mutated locally on edits and shared as
 * the source of truth for readers of [notes].
 *
 * Also persists the list to disk ([NotesCache]) so the app shows the last-known
 * notes instantly on a cold start.
 */
object NotesRepository {
    private val _notes = MutableStateFlow<List<Note>>(emptyList())
    val notes: StateFlow<List<Note>> = _notes.asStateFlow()

    private var appContext: Context? = null
    // One write at a time, in the order they were launched.
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** Call once at startup to enable disk persistence and paint the cache. */
    fun attach(context: Context) {
        // Later calls do nothing and keep the first context.
        if (appContext != null) return
        appContext = context.applicationContext
        // Skips the disk cache if setAll already filled the list, so older data never overwrites
        // newer data.
        if (_notes.value.isEmpty()) {
            val cached = NotesCache.load(appContext!!)
            if (cached.isNotEmpty()) _notes.value = cached.sortedByDescending { it.createdAt }
        }
    }

    /** Replace the whole list, preserving local-only fields. */
    fun setAll(list: List<Note>) {
        // Notes missing from the new list are dropped. enhancing and jozveFailed always come from
        // the old copy because they are local only.
        val current = _notes.value.associateBy { it.id }
        _notes.value = list
            .map { fresh ->
                val old = current[fresh.id]
                if (old == null) fresh
                else fresh.copy(
                    // Keep the locally cached segments when the fresh copy has none
                    // for the same speaker count.
                    segments = if (fresh.segments.isEmpty() && old.segments.isNotEmpty() &&
                        old.speakerCount == fresh.speakerCount
                    ) old.segments else fresh.segments,
                    enhancing = old.enhancing,
                    jozveFailed = old.jozveFailed,
                )
            }
            .sortedByDescending { it.createdAt }
        persist()
    }

    /** Insert or replace a single note. */
    fun upsert(note: Note) {
        val rest = _notes.value.filterNot { it.id == note.id }
        // The sort is stable, so among notes with equal createdAt the upserted note comes first.
        _notes.value = (listOf(note) + rest).sortedByDescending { it.createdAt }
        persist()
    }

    fun removeId(id: String) {
        _notes.value = _notes.value.filterNot { it.id == id }
        persist()
    }

    fun find(id: String): Note? = _notes.value.firstOrNull { it.id == id }

    private fun persist() {
        // Before attach, changes stay only in memory.
        val context = appContext ?: return
        // The list is read before launching, so each write saves the state right after its own
        // change.
        val snapshot = _notes.value
        ioScope.launch { NotesCache.save(context, snapshot) }
    }
}
