/*
 * Signs in against StandInServer, hands PushRegistration a token, and waits for that token to
 * appear in the account's pushTokens.
 */
package ir.belrivel.notes.notify

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.signInAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A rotated push token reaches the stand-in's /v1/push/subscribe. */
@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After
    fun down() = StandInServer.stop()

    @Test
    fun rotatedTokenIsSubscribed() {
        StandInServer.start()
        Session.init(ctx)
        signInAtStandIn("09120000004")
        PushRegistration.registerToken("token-1")
        val tokens = StandInServer.world.accounts.values.single().pushTokens
        // The token can arrive after registerToken returns, so this polls up to 100 times at 50
        // ms, five seconds in all; the assert below runs whether or not it arrived.
        repeat(100) { if (tokens.isEmpty()) Thread.sleep(50) }
        assertEquals(setOf("token-1"), tokens.toSet())
    }
}
