package ir.belrivel.notes.analytics

import io.appmetrica.analytics.AppMetrica

/**
 * Analytics over the AppMetrica SDK, reduced to one SDK call per event.
 *
 * Values are forwarded exactly as given; a parameter with a blank value is
 * dropped rather than replaced.
 *
 * Gated on [activated]: no event is sent before [onActivated] has been called,
 * and events fired before that are dropped rather than queued. Nothing here
 * throws into a caller — a stat must not crash the app.
 */
object AppMetricaAnalytics {
    /**
     * Volatile so that activation on one thread is seen by a track call on another thread without
     * locking.
     */
    @Volatile private var activated = false

    /** Called once the SDK start has completed; enables [track]. */
    fun onActivated() {
        activated = true
    }

    /** Fired on each login outcome; `is_new_user` is "true" only for a new account. */
    fun loginCompleted(isNewUser: Boolean) {
        track("login_completed", "is_new_user" to isNewUser.toString())
    }

    /** Fired once per transcription the user starts. */
    fun transcriptionStarted(
        method: String,
        durationSecBucket: String,
        isAppend: Boolean,
    ) {
        track(
            "transcription_started",
            "method" to method,
            "duration_bucket" to durationSecBucket,
            "is_append" to isAppend.toString(),
        )
    }

    /** Client-observed transcription completion, with the number of speakers and the bucketed wait. */
    fun transcriptionReady(
        numSpeakers: Int,
        waitSecBucket: String,
    ) {
        track(
            "transcription_ready",
            "num_speakers" to numSpeakers.toString(),
            "wait_bucket" to waitSecBucket,
        )
    }

    /** A paywall presenting from [source] in the given [state]. */
    fun paywallViewed(source: String, state: String) {
        track("paywall_viewed", "source" to source, "state" to state)
    }

    /**
     * Binds the profile id (the backend account id) to every subsequent
     * AppMetrica event on this device. Ignored for a blank id or while inactive.
     */
    fun setProfileId(accountId: String) {
        if (accountId.isBlank() || !activated) return
        // Any SDK throw is swallowed here, so a failed profile bind is silent and is not retried.
        runCatching { AppMetrica.setUserProfileID(accountId) }
    }

    /** Sign-out: stops attributing post-logout events to the departed account. */
    fun clearProfileId() {
        if (!activated) return
        // A null profile id unbinds the account. Before activation this is skipped, just as a bind
        // would be.
        runCatching { AppMetrica.setUserProfileID(null) }
    }

    /**
     * Sends [name] with the non-blank [params]. Returns silently while inactive
     * and swallows any SDK throw so a stat never affects the caller.
     */
    private fun track(
        name: String,
        vararg params: Pair<String, String>,
    ) {
        if (!activated) return
        // Blank values are filtered before toMap. If a key repeats, the last non-blank value wins.
        // An event whose params are all blank still goes out, with an empty map.
        val map = params.filter { it.second.isNotBlank() }.toMap()
        runCatching { AppMetrica.reportEvent(name, map) }
    }
}
