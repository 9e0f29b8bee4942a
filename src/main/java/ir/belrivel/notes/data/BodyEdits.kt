package ir.belrivel.notes.data

import java.util.Collections
import java.util.LinkedHashSet

/** Notes whose body the user has edited. In-memory only. */
object BodyEdits {
    /**
     * Synchronized so that concurrent mark, has and clear calls share one set. Its contents are
     * lost when the process ends.
     */
    private val edited = Collections.synchronizedSet(LinkedHashSet<String>())

    fun mark(noteId: String) { edited.add(noteId) }
    fun has(noteId: String): Boolean = edited.contains(noteId)
    fun clear(noteId: String) { edited.remove(noteId) }
}
