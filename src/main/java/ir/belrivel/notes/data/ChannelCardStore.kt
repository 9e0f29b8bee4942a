/*
 * Persists a one-time completion flag in private shared preferences: isDone reads false until
 * markDone stores true.
 */
package ir.belrivel.notes.data

import android.content.Context
import android.content.SharedPreferences

/** Tracks whether the one-time channel card has been completed. */
class ChannelCardStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("avaje_channel_card", Context.MODE_PRIVATE)

    fun isDone(): Boolean = prefs.getBoolean(KEY_DONE, false)

    fun markDone() {
        // apply writes to disk in the background, but the in-memory value changes at once, so
        // isDone returns true immediately.
        prefs.edit().putBoolean(KEY_DONE, true).apply()
    }

    private companion object {
        const val KEY_DONE = "done_v1"
    }
}
