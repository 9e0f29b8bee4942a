package ir.belrivel.notes.analytics

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.signInAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Attribution reaches the stand-in once per device id. */
@RunWith(RobolectricTestRunner::class)
class AttributionSyncTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @After
    fun down() = StandInServer.stop()

    /**
     * What AttributionSync does with the id AppMetrica's startup params deliver. Those come from
     * AppMetrica's servers, out of reach here, so the step after them is called directly.
     */
    private fun deliver(deviceId: String) {
        AttributionSync::class.java.getDeclaredMethod("reportBlocking", Context::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(AttributionSync, ctx, deviceId)
    }

    @Test
    fun attributionIsSentOncePerDeviceId() {
        StandInServer.start()
        Session.init(ctx)
        signInAtStandIn("09120000003")
        AttributionSync.init(ctx)
        val account = StandInServer.world.accounts.values.single()

        deliver("device-1")
        assertEquals("device-1", account.attribution?.getString("adid"))
        account.attribution = null
        deliver("device-1")
        assertNull(account.attribution)
        deliver("device-2")
        assertEquals("device-2", account.attribution?.getString("adid"))
    }
}
