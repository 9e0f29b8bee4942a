/*
 * Keeps the recorder widget's state in a Preferences DataStore named record_widget. RecordWidget
 * reads it through store, and writers call setRecording or clear to update both keys together.
 */
package ir.belrivel.notes.widget

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

private val Context.widgetDataStore by preferencesDataStore(name = "record_widget")

object RecordWidgetState {
    val KEY_IS_RECORDING = booleanPreferencesKey("is_recording")
    val KEY_ELAPSED = intPreferencesKey("elapsed_seconds")

    fun store(context: Context): DataStore<Preferences> = context.applicationContext.widgetDataStore

    // Writes both keys in one edit, so a call that omits elapsed also resets the counter to 0.
    suspend fun setRecording(context: Context, isRecording: Boolean, elapsed: Int = 0) {
        store(context).edit { prefs ->
            prefs[KEY_IS_RECORDING] = isRecording
            prefs[KEY_ELAPSED] = elapsed
        }
    }

    suspend fun clear(context: Context) = setRecording(context, false, 0)
}
