package ir.belrivel.notes.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Tracks whether the user has completed onboarding, plus the one-time
 * multi-speaker tour and notification permission ask. Stored per-device.
 */
class OnboardingStore(context: Context) {

    /**
     * A separate file from the profile store, so clearing profile answers never resets these
     * flags.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("avaje_onboarding", Context.MODE_PRIVATE)

    /**
     * Defaults to false when nothing is stored, so a fresh install starts in onboarding.
     */
    fun isOnboarded(): Boolean = prefs.getBoolean(KEY, false)

    fun markOnboarded() {
        prefs.edit().putBoolean(KEY, true).apply()
    }

    /**
     * True once the one-time multi-speaker tour has been marked as seen.
     * Separate from [isOnboarded].
     */
    fun hasSeenMultiSpeakerTour(): Boolean = prefs.getBoolean(KEY_MULTISPEAKER_TOUR, false)

    fun markMultiSpeakerTourSeen() {
        prefs.edit().putBoolean(KEY_MULTISPEAKER_TOUR, true).apply()
    }

    /**
     * True once the one-time notification permission ask has been marked as shown.
     * Separate from [isOnboarded].
     */
    fun hasAskedNotifPermission(): Boolean = prefs.getBoolean(KEY_NOTIF_PERM_ASKED, false)

    fun markNotifPermissionAsked() {
        prefs.edit().putBoolean(KEY_NOTIF_PERM_ASKED, true).apply()
    }

    private companion object {
        /**
         * Renaming any of these keys makes existing users read the false default again and see
         * that step once more.
         */
        const val KEY = "onboarding_v1"
        const val KEY_MULTISPEAKER_TOUR = "multispeaker_tour_v1"
        const val KEY_NOTIF_PERM_ASKED = "notif_perm_asked_v1"
    }
}
