package ir.belrivel.notes.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.NetworkState
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Signs [phone] in at the stand-in the way the app stores it (Session must be initialised). */
fun signInAtStandIn(phone: String): ApiClient.Auth {
    val api = ApiClient()
    api.requestOtp(phone, "sms")
    val code = StandInServer.stub("/stub/otp?phone=$phone").getString("code")
    return api.verifyOtp(phone, code, "android", "direct").also {
        Session.tokenStore().save(it.token, it.accountId)
        Session.onAuthenticated()
    }
}

/** Runs the main looper until [done] holds: view models write their state there after IO. */
fun waitFor(timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** The host's network turns validated, as WorkManager's CONNECTED constraint reads it. */
fun networkUp(ctx: Context) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    // WorkManager starts once per process. An earlier test's take, cancelled before it ever ran, keeps its
    // network tracker listening to a callback the test's end has dropped: tell the tracker itself.
    (WorkManager.getInstance(ctx) as WorkManagerImpl).trackers.networkStateTracker.state = NetworkState(true, true, false, true)
}

/**
 * The record widget's DataStore is one per process, bound to the files of the first test that used it; a test
 * that records binds it to its own application again.
 */
fun freshWidgetStore() {
    val delegate = Class.forName("ir.belrivel.notes.widget.RecordWidgetStateKt").getDeclaredField("widgetDataStore\$delegate")
        .run { isAccessible = true; get(null) }
    delegate.javaClass.getDeclaredField("INSTANCE").run { isAccessible = true; set(delegate, null) }
}
