/*
 * Stores the caps JSON as one string in a private preferences file; read gives null before any
 * write.
 */
package ir.belrivel.notes.upload

import android.content.Context
import android.content.SharedPreferences

/** [UploadCaps.Storage] over one preferences file. */
class PrefsCapsStorage(context: Context) : UploadCaps.Storage {
    private val prefs = context.applicationContext
        .getSharedPreferences("upload_caps", Context.MODE_PRIVATE)

    override fun read(): String? = prefs.getString(KEY, null)

    override fun write(json: String) {
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().putString(KEY, json).apply()
    }

    private companion object {
        const val KEY = "caps"
    }
}
