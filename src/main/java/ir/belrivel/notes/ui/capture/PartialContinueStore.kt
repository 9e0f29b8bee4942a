/*
 * Keeps one pending note id, with optional minutes, in its own private SharedPreferences file so
 * it outlives a screen; set overwrites, read gives null without a usable id, clear wipes
 * everything.
 */
package ir.belrivel.notes.ui.capture

import android.content.Context

// remembers across screens which note waits for a partial continuation
object PartialContinueStore {
    private const val PREFS = "avaje.partial_continue"
    private const val NOTE = "note_id"
    private const val MINUTES = "minutes"

    fun set(context: Context, noteId: String, minutes: Int?) {
        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(NOTE, noteId)
        // Removing on null keeps stale minutes from an earlier note from attaching to this one.
        if (minutes != null) editor.putInt(MINUTES, minutes) else editor.remove(MINUTES)
        editor.apply()
    }

    fun read(context: Context): PendingPartial? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val id = prefs.getString(NOTE, null)?.takeIf { it.isNotBlank() } ?: return null
        // The contains check keeps a stored zero apart from no minutes.
        val minutes = if (prefs.contains(MINUTES)) prefs.getInt(MINUTES, 0) else null
        return PendingPartial(id, minutes)
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
