/*
 * Checks that UpdateGate's state drives the forced update screen and the dismissable soft update
 * sheet. The serve helper stubs the app-version response, calls check, and waits until the state
 * differs from the one before. Each step therefore has to change the state: force, then soft, then
 * none. The composition maps each UpdateState to its UI and keeps a local dismissed flag, which
 * hides the soft sheet once its dismiss button is pressed.
 */
package ir.belrivel.notes.ui.update

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateScreensTest {
    @get:Rule val compose = createComposeRule()

    @After
    fun down() = StandInServer.stop()

    /**
     * Polls for up to 5 s until at least one node with the text exists.
     */
    private fun shows(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun forcedUpdateBlocksAndASoftOneIsDismissed() {
        StandInServer.start()
        val gate = UpdateGate()
        fun serve(update: String) {
            StandInServer.stub("/stub/app-version", JSONObject().put("update", update).put("latest_version", "2.0.0").put("latest_build", 60))
            val was = gate.state.value
            gate.check()
            // The wait compares against the previous state, so serving the same update twice in a
            // row would never see a change.
            waitFor { gate.state.value != was }
        }
        // Set by the sheet's onDismiss and polled after the click.
        var dismissed = false
        compose.setContent {
            val state by gate.state.collectAsState()
            AvajeTheme {
                // The when covers all three states shown: Force, Soft and None.
                when (val s = state) {
                    is UpdateState.Force -> ForceUpdateScreen(s.info, null)
                    is UpdateState.Soft -> if (!dismissed) SoftUpdateSheet(s.info, null, onDismiss = { dismissed = true })
                    UpdateState.None -> Unit
                }
            }
        }
        serve("force")
        shows("بدون به‌روزرسانی نمی‌توان ادامه داد")
        compose.onNodeWithText("دانلود نسخه جدید").assertExists()
        serve("soft")
        // The soft message includes the served version 2.0.0 in Persian digits.
        shows("نسخه ۲.۰.۰ با بهبودها و رفع اشکال منتشر شد. برای تجربه بهتر به‌روزرسانی کنید.")
        compose.onNodeWithText("بعدا").performClick()
        compose.waitUntil(5_000) { dismissed }
        serve("none")
        // Once the server reports no update, the forced screen's download button is gone.
        assertTrue(compose.onAllNodes(hasText("دانلود نسخه جدید")).fetchSemanticsNodes().isEmpty())
    }
}
