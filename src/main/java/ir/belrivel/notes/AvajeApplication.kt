/*
 * Starts the app's crash reporting, install-source detection, upload-cap storage and analytics
 * when the process is created. Sentry starts first, before the two analytics SDKs. Each SDK setup
 * returns early when its build key or DSN is blank, so a build without keys runs with that service
 * off. AppMetrica and PostHog are started in separate catch blocks, so a failure in one does not
 * stop the other or crash startup.
 */
package ir.belrivel.notes

import android.app.Application
import com.posthog.android.PostHogAndroid
import com.posthog.android.PostHogAndroidConfig
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import ir.belrivel.notes.analytics.AppMetricaAnalytics
import ir.belrivel.notes.analytics.AttributionSync
import ir.belrivel.notes.analytics.InstallSource
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.upload.PrefsCapsStorage
import ir.belrivel.notes.upload.UploadCaps

class AvajeApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Sentry starts before the analytics SDKs so that their failures, caught below, can be
        // passed to Sentry.captureException.
        initSentry()
        InstallSource.resolve(this)
        // Upload caps are persisted in shared preferences.
        UploadCaps.attach(PrefsCapsStorage(this))

        // Start in order AppMetrica then PostHog.
        // A failing analytics init is reported to Sentry instead of crashing the app.
        runCatching { initAppMetrica() }.onFailure { Sentry.captureException(it) }
        runCatching { initPostHog() }.onFailure { Sentry.captureException(it) }
    }

    private fun initPostHog() {
        val key = BuildConfig.POSTHOG_KEY
        // With a blank key nothing below runs, so no super properties or app-open event are sent
        // either.
        if (key.isBlank()) return

        val config = PostHogAndroidConfig(apiKey = key, host = "https://us.i.posthog.com").apply {
            // These three automatic captures are off, so events come from the PostHogAnalytics
            // calls below and from session replay.
            captureScreenViews = false
            captureDeepLinks = false
            captureApplicationLifecycleEvents = false
            // Session Replay.
            sessionReplay = true
            // Recordings hide every text input and image.
            sessionReplayConfig.maskAllTextInputs = true
            sessionReplayConfig.maskAllImages = true
        }
        PostHogAndroid.setup(this, config)
        // The version and store literals here also appear in the Sentry release and tags below, so
        // a change to one must be repeated in the other.
        PostHogAnalytics.registerSuperProps(
            "android",
            "android",
            "1.19.0+47",
            "direct",
        )
        // Called after the super properties are registered so that the open event carries them.
        PostHogAnalytics.appOpened()
    }

    private fun initAppMetrica() {
        val apiKey = BuildConfig.APPMETRICA_KEY
        if (apiKey.isBlank()) return

        val config = AppMetricaConfig.newConfigBuilder(apiKey)
            .withCrashReporting(false) // Sentry is the only crash tool, AppMetrica only does analytics.
            .build()
        // Activation comes before onActivated and auto-tracking, and AttributionSync.init must
        // come before sync.
        AppMetrica.activate(this, config)
        AppMetricaAnalytics.onActivated()
        AppMetrica.enableActivityAutoTracking(this)

        AttributionSync.init(this)
        AttributionSync.sync()
    }

    // A blank DSN means Sentry will not start.
    private fun initSentry() {
        val dsn = BuildConfig.SENTRY_DSN
        if (dsn.isBlank()) return
        // Failures while starting Sentry are ignored.
        runCatching {
            SentryAndroid.init(this) { options ->
                options.dsn = dsn
                options.environment = "production"
                options.release = "ir.belrivel.notes@1.19.0+47"
                // A rate of 0.1 traces roughly one transaction in ten.
                options.tracesSampleRate = 0.1
                options.isSendDefaultPii = false
                options.setTag("platform", "android")
                options.setTag("store", "direct")
            }
        }
    }
}
