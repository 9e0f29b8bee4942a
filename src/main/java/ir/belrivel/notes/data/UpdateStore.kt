/*
 * Remembers, in a private prefs file, the build number of a dismissed soft update; reads return 0
 * until a build is stored, and writes apply asynchronously.
 */
package ir.belrivel.notes.data

import android.content.Context

class UpdateStore(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(
        "avaje_update",
        Context.MODE_PRIVATE,
    )

    fun dismissedSoftBuild(): Int = prefs.getInt(KEY_DISMISSED_SOFT_BUILD, 0)

    fun setDismissedSoftBuild(build: Int) {
        prefs.edit().putInt(KEY_DISMISSED_SOFT_BUILD, build).apply()
    }

    private companion object {
        const val KEY_DISMISSED_SOFT_BUILD = "dismissed_soft_build_v1"
    }
}
