package ir.belrivel.notes.analytics

import android.content.Context

import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.StartupParamsCallback

import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.net.NetworkInfo
import ir.belrivel.notes.obs.Telemetry

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Reports the AppMetrica device id to the backend as attribution data.
 *
 * Rules:
 *  - requests the device identifier only via AppMetrica Startup Params;
 *  - self-guards on a stored token (an anonymous report is never sent);
 *  - dedups against the last payload sent, not a "sent once" flag, so any
 *    change in the fields is reported again;
 *  - drops an absent identifier instead of sending a blank one;
 *  - does its disk and network work off the SDK's callback thread.
 */
object AttributionSync {
    private const val PREFS = "avaje_attribution"
    private const val KEY_LAST_SENT = "last_sent"

    @Volatile private var appContext: android.content.Context? = null
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later syncs can still
     * run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Each flag lets only its first failure per process reach telemetry. Later failures are
     * silent.
     */
    private val reportedStartupError = AtomicBoolean(false)
    private val reportedBlankDeviceId = AtomicBoolean(false)

    /** Captures a stable app context for a later (async) sync. */
    fun init(context: android.content.Context) {
        appContext = context.applicationContext
    }

    /**
     * Requests the AppMetrica device id and reports it if the user is signed in
     * and it differs from the last report. No-op before [init].
     */
    fun sync() {
        val context = appContext ?: return
        AppMetrica.requestStartupParams(
            context,
            object : StartupParamsCallback {
                override fun onReceive(result: StartupParamsCallback.Result?) {
                    // A null result, a null id and a blank id are all treated alike as absent.
                    val deviceId = result?.deviceId?.takeIf { it.isNotBlank() }
                    // A blank id is reported once to telemetry rather than sent.
                    if (deviceId == null) {
                        if (reportedBlankDeviceId.compareAndSet(false, true)) {
                            Telemetry.reportUnexpected(
                                IllegalStateException("appmetrica startup params returned a blank device id"),
                                "appmetrica_blank_device_id",
                                online = NetworkInfo.isOnline(context),
                            )
                        }

                        return
                    }
                    // Off the SDK's callback thread: guard → build → compare → post
                    // is disk + network work.
                    scope.launch {
                        // A throw from the POST skips the marker write below and is swallowed
                        // here. Nothing is saved, so the next sync tries again.
                        runCatching { reportBlocking(context, deviceId) }
                    }
                }

                override fun onRequestError(
                    reason: StartupParamsCallback.Reason,
                    result: StartupParamsCallback.Result?,
                ) {
                    // Nothing is retried from here. Only a later sync() call asks for the id
                    // again.
                    if (reportedStartupError.compareAndSet(false, true)) {
                        Telemetry.reportUnexpected(
                            IllegalStateException("appmetrica startup params failed: ${reason.value}"),
                            "appmetrica_startup_params",
                            online = NetworkInfo.isOnline(context),
                        )
                    }
                }
            },
            listOf(
                "appmetrica_device_id",
                "appmetrica_device_id_hash",
            ),
        )
    }

    private fun reportBlocking(
        context: android.content.Context,
        deviceId: String,
    ) {
        // Only a signed-in user reports.
        Session.ensureInit(context)
        val store = Session.tokenStore()
        if (store.token() == null) return

        val fields = fieldsFor(deviceId)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val payload = payloadOf(fields)
        // A match means this exact device id was already sent from this install. A changed id
        // builds a different string, e.g. "adid=X|source=appmetrica", and is posted.
        if (prefs.getString(KEY_LAST_SENT, null) == payload) return

        ApiClient().postAttribution(fields)
        // Only a sent payload advances the dedup marker — a failed POST retries on
        // the next sync.
        prefs.edit().putString(KEY_LAST_SENT, payload).apply()
    }

    /** The field map POSTed to the backend: the device id and the "appmetrica" source. */
    internal fun fieldsFor(deviceId: String): LinkedHashMap<String, String> =
        linkedMapOf(
            "adid" to deviceId,
            "source" to "appmetrica",
        )

    /** Joined "key=value" across the full map in insertion order — so any field change shifts the comparison string and re-POSTs. Internal — exposed for tests. */
    internal fun payloadOf(fields: Map<String, String>): String = fields.entries.joinToString("|") { "${it.key}=${it.value}" }

    /** Logout: drops the dedup marker so the next signed-in sync reports again. */
    fun forgetLastSent() {
        // Called before init, this leaves any stored marker in place.
        val context = appContext ?: return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_LAST_SENT).apply()
    }
}
