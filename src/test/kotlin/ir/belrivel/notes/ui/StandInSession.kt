package ir.belrivel.notes.ui

import android.os.Looper
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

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
