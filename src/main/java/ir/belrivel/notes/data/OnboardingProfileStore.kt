/*
 * Saves and loads the four onboarding answers as strings under fixed keys in one private
 * preferences file. read returns what the last write stored, and all-null fields before any write
 * or after clear.
 */
package ir.belrivel.notes.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists [OnboardingProfile] answers captured by the onboarding flow
 * in shared preferences.
 */
class OnboardingProfileStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("avaje_onboarding_profile", Context.MODE_PRIVATE)

    fun read(): OnboardingProfile = OnboardingProfile(
        useCase = prefs.getString(K_USE_CASE, null),
        jobRole = prefs.getString(K_ROLE, null),
        company = prefs.getString(K_COMPANY, null),
        foundVia = prefs.getString(K_FOUND_VIA, null),
    )

    /**
     * putString with a null value removes that key, so a cleared field reads back as null. apply
     * saves asynchronously.
     */
    fun write(p: OnboardingProfile) {
        prefs.edit()
            .putString(K_USE_CASE, p.useCase)
            .putString(K_ROLE, p.jobRole)
            .putString(K_COMPANY, p.company)
            .putString(K_FOUND_VIA, p.foundVia)
            .apply()
    }

    /** Wipe local profile cache. */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val K_USE_CASE = "use_case"
        const val K_ROLE = "job_role"
        const val K_COMPANY = "company"
        const val K_FOUND_VIA = "found_via"
    }
}
