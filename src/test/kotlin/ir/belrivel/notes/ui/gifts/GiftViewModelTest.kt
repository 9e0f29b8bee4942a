/*
 * Runs GiftViewModel against StandInServer. A gift stubbed for the signed-in phone appears as a
 * pending item at the head of the queue. Claiming it moves override to Claimed and raises the
 * account's remaining balance, and acknowledging it empties the queue and the server's pending
 * inbox. Each step waits on the model because its calls finish asynchronously.
 */
package ir.belrivel.notes.ui.gifts

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.signInAtStandIn
import ir.belrivel.notes.ui.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GiftViewModelTest {
    @After
    fun down() = StandInServer.stop()

    @Test
    fun pendingGiftIsClaimedCelebratedAndLeavesTheQueue() {
        val app: Application = ApplicationProvider.getApplicationContext()
        Session.init(app)
        StandInServer.start()
        // The stub uses the same phone as the sign-in below, so the gift lands in this account's
        // inbox.
        StandInServer.stub("/stub/gifts", JSONObject().put("phone", "09120000009").put("sender_name", "Ali").put("plan_id", "starter"))
        signInAtStandIn("09120000009")
        // The balance is read before claiming so the later check can expect exactly 180 more.
        val before = ApiClient().me().entitlements.remaining
        val vm = GiftViewModel(app)
        vm.onMeLoaded()
        waitFor { vm.queue.isNotEmpty() }
        val head = vm.queue.first()
        assertEquals(GiftKind.PENDING, head.kind)
        vm.onClaim(head.item)
        // override turns Claimed only after the claim call returns; the balance is checked after
        // that.
        waitFor { vm.override is GiftOverride.Claimed }
        assertEquals(before + 180, ApiClient().me().entitlements.remaining)
        vm.onGreat((vm.override as GiftOverride.Claimed).item)
        waitFor { vm.queue.isEmpty() }
        assertTrue(ApiClient().giftInbox().pending.isEmpty())
    }
}
