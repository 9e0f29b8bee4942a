/*
 * Signs in at StandInServer and fetches the referral code through ApiClient. It then checks that
 * ReferralScreen loads and shows the same code, that the copy button puts it on the system
 * clipboard, and that a toast confirms it. The test provides its own Toaster through LocalToaster
 * so it can read the message shown.
 */
package ir.belrivel.notes.ui.referral

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.components.LocalToaster
import ir.belrivel.notes.ui.components.Toaster
import ir.belrivel.notes.ui.signInAtStandIn
import ir.belrivel.notes.ui.theme.AvajeTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReferralScreenTest {
    @get:Rule val compose = createComposeRule()

    @After
    fun down() = StandInServer.stop()

    @Test
    fun codeIsShownAndCopied() {
        val app: Application = ApplicationProvider.getApplicationContext()
        Session.init(app)
        StandInServer.start()
        signInAtStandIn("09120000051")
        // The expected code comes from the same server the screen loads from, so the test does not
        // hard-code it.
        val code = ApiClient().getReferral().code
        val toaster = Toaster()
        compose.setContent {
            AvajeTheme { CompositionLocalProvider(LocalToaster provides toaster) { ReferralScreen(onClose = {}) } }
        }
        // The screen loads the code asynchronously, and waiting up to five seconds for a node with
        // that text keeps the copy click from coming too early.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(code)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("کپی کد").performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Robolectric's clipboard service keeps the clip, so the first item of the primary clip
        // holds the copied text.
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
        // toaster.current holds the toast being shown, and runOnIdle lets the click's effects
        // settle first.
        compose.runOnIdle { assertEquals("کد کپی شد", toaster.current?.text) }
    }
}
