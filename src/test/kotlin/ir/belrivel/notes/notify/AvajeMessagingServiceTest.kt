/*
 * Builds AvajeMessagingService with Robolectric and hands it a note_ready data message carrying a
 * note id and a title. It then checks the one notification posted: its text is the title, and its
 * content intent targets MainActivity with the open-note action and the note id as an extra.
 */
package ir.belrivel.notes.notify

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import ir.belrivel.notes.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvajeMessagingServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun noteReadyPushPostsTheNoteNotificationWhoseTapOpensTheNote() {
        val push = RemoteMessage.Builder("server@fcm.googleapis.com")
            .addData("type", "note_ready").addData("note_id", "n1").addData("title", "Standup").build()
        Robolectric.buildService(AvajeMessagingService::class.java).create().get().onMessageReceived(push)
        // single() fails if the push posted no notification or more than one.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Standup", shadowOf(posted).contentText)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(MainActivity.ACTION_OPEN_NOTE, tap.action)
        assertEquals("n1", tap.getStringExtra(MainActivity.EXTRA_OPEN_NOTE_ID))
    }
}
