package ir.belrivel.notes.net

import android.content.Context
import ir.belrivel.notes.analytics.AppMetricaAnalytics
import ir.belrivel.notes.analytics.AttributionSync
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.OnboardingProfileStore
import ir.belrivel.notes.data.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The signed-in state: the stored token, and whether the app shows sign-in or its tabs. */
object Session {
    private lateinit var store: TokenStore
    private var profiles: OnboardingProfileStore? = null

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    /** Opens the stores; signed in when a token is stored. */
    @Synchronized
    fun init(context: Context) {
        val app = context.applicationContext
        store = TokenStore(app)
        profiles = OnboardingProfileStore(app)
        _loggedIn.value = store.token() != null
    }

    /** [init] unless done already: for workers and callbacks that may run without the activity. */
    @Synchronized
    fun ensureInit(context: Context) {
        if (!::store.isInitialized) init(context)
    }

    fun tokenStore(): TokenStore = store

    fun onboardingProfiles(): OnboardingProfileStore? = profiles

    /** Called once a sign-in's token is saved. */
    fun onAuthenticated() {
        _loggedIn.value = store.token() != null
    }

    /** Drops the token and unbinds analytics from the account. */
    fun signOut() {
        if (::store.isInitialized) store.clear()
        PostHogAnalytics.reset()
        AppMetricaAnalytics.clearProfileId()
        AttributionSync.forgetLastSent()
        _loggedIn.value = false
    }
}
