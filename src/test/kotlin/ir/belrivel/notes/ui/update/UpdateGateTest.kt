package ir.belrivel.notes.ui.update

import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateGateTest {
    @After
    fun down() = StandInServer.stop()

    @Test
    fun forceSoftAndNoneFollowTheServer() {
        StandInServer.start()
        val gate = UpdateGate()
        fun serve(update: String): UpdateState {
            StandInServer.stub("/stub/app-version", JSONObject().put("update", update).put("latest_version", "2.0.0")
                .put("latest_build", 60).put("message", "").put("apk_url", "").put("apk_sha256", ""))
            val was = gate.state.value
            gate.check()
            waitFor { gate.state.value != was }
            return gate.state.value
        }
        assertEquals("2.0.0", (serve("force") as UpdateState.Force).info.latestVersion)
        assertEquals(60, (serve("soft") as UpdateState.Soft).info.latestBuild)
        assertEquals(UpdateState.None, serve("none"))
    }
}
