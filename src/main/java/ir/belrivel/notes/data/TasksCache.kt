/*
 * Stores the task list as a single JSON array in a file under the app's files directory,
 * converting each Task to a JSONObject and back. load parses the whole file and save rewrites it
 * completely; neither throws, because both run inside runCatching and drop any error.
 */
package ir.belrivel.notes.data

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object TasksCache {
    private fun file(context: Context): File =
        File(context.filesDir, "tasks.json")

    /**
     * A missing file gives an empty list, and a parse error in any single entry discards every
     * entry and also gives an empty list.
     */
    fun load(context: Context): List<Task> = runCatching {
        val f = file(context)
        if (!f.exists()) return emptyList()
        val arr = JSONArray(f.readText())
        buildList {
            for (i in 0 until arr.length()) {
                add(fromJson(arr.getJSONObject(i)))
            }
        }
    }.getOrDefault(emptyList())

    fun save(context: Context, tasks: List<Task>) {
        runCatching {
            val arr = JSONArray()
            tasks.forEach { arr.put(it.toJson()) }
            file(context).writeText(arr.toString())
        }
    }

    private fun Task.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        // Nulls are written as JSON null so that fromJson's isNull check reads them back as null.
        put("note_id", noteId ?: JSONObject.NULL)
        put("note_title", noteTitle ?: JSONObject.NULL)
        put("text", text)
        put("done", done)
        put("tags", JSONArray(tags))
        put("origin", origin)
        put("created_at", createdAt)
        put("updated_at", updatedAt)
    }

    /**
     * Missing or blank note fields become null, a missing origin becomes manual, and missing
     * timestamps read as 0.
     */
    private fun fromJson(o: JSONObject): Task = Task(
        id = o.getString("id"),
        noteId = if (o.isNull("note_id")) null else o.optString("note_id").takeIf { it.isNotBlank() },
        noteTitle = if (o.isNull("note_title")) null else o.optString("note_title").takeIf { it.isNotBlank() },
        text = o.optString("text"),
        done = o.optBoolean("done"),
        tags = o.optJSONArray("tags").toStringList(),
        origin = o.optString("origin", "manual"),
        createdAt = o.optLong("created_at"),
        updatedAt = o.optLong("updated_at")
    )

    /**
     * A null array gives an empty list, and blank entries are dropped, so a tags array holding one
     * blank string loads as no tags.
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length()) {
                val s = optString(i)
                if (s.isNotBlank()) add(s)
            }
        }
    }
}
