/*
 * Checks that Session's logged-in state follows its token store across a fresh init(), and that
 * signOut() clears both the token and the marker kept in the avaje_attribution preferences.
 * signIn() writes a token straight to the store and calls onAuthenticated(), so no server is
 * involved.
 */
package ir.belrivel.notes.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.analytics.AttributionSync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun start() = Session.init(ctx)

    private fun signIn() {
        Session.tokenStore().save("tok-1", "acc-1")
        Session.onAuthenticated()
    }

    @Test
    fun signInStoresTheTokenAndSurvivesARestart() {
        assertFalse(Session.loggedIn.value)
        signIn()
        assertTrue(Session.loggedIn.value)
        // A second init() reads the saved token back, as it would after a restart.
        Session.init(ctx)
        assertTrue(Session.loggedIn.value)
        assertEquals("tok-1", Session.tokenStore().token())
        assertEquals("acc-1", Session.tokenStore().accountId())
    }

    @Test
    fun signOutClearsTheTokenAndTheAttributionMarker() {
        signIn()
        AttributionSync.init(ctx)
        val marks = ctx.getSharedPreferences("avaje_attribution", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the marker is in place before signOut() runs.
        marks.edit().putString("last_sent", "adid=x|source=appmetrica").commit()
        Session.signOut()
        assertFalse(Session.loggedIn.value)
        assertNull(Session.tokenStore().token())
        assertNull(marks.getString("last_sent", null))
        Session.init(ctx)
        assertFalse(Session.loggedIn.value)
    }
}
