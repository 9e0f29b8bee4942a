/*
 * Drives RecordingService through Robolectric's service controller: it starts the service with
 * startIntent, then sends pause, stop-review and cancel as start commands, or the widget's stop
 * broadcast. Time is advanced on the main looper's clock, so the seconds recorded follow the idled
 * durations. Results are checked on the shared RecordingSession and RecordingCoordinator state, on
 * the take handed to PendingReview, and on the widget, through both its stored is-recording flag
 * and the texts Glance draws.
 */
package ir.belrivel.notes.recording

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import ir.belrivel.notes.widget.RecordWidgetReceiver
import ir.belrivel.notes.widget.RecordWidgetState
import ir.belrivel.notes.ui.freshWidgetStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Recording through the service, with Robolectric's MediaRecorder standing in for the mic. */
@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test calls create() and a first startCommand on this controller before sending further
     * actions.
     */
    private val service = Robolectric.buildService(RecordingService::class.java, RecordingService.startIntent(app))

    @Before
    fun up() = freshWidgetStore()

    /**
     * Retargets the controller's intent to the given action and runs a start command on the same
     * service instance.
     */
    private fun send(action: String) =
        service.withIntent(Intent(app, RecordingService::class.java).setAction(action)).startCommand(0, 0)

    /** Waits up to 5 s for the widget's stored state to become [expected]. */
    private fun widgetRecording(expected: Boolean): Boolean? {
        var v: Boolean? = null
        // Fifty tries with 100 ms sleeps give the 5 s bound. The last value read is returned, so
        // the caller's assertEquals shows what was actually stored.
        repeat(50) {
            // Lets work posted to the main thread run before each read.
            ShadowLooper.idleMainLooper()
            // A read while the store's first write renames its file in place can fail: the next try reads it.
            v = runCatching { runBlocking { RecordWidgetState.store(app).data.first()[RecordWidgetState.KEY_IS_RECORDING] } }.getOrNull()
            if (v == expected) return v
            Thread.sleep(100)
        }
        return v
    }

    @Test
    fun startPauseStopReviewHandsTheTakeToReview() {
        service.create().startCommand(0, 1)
        // Recording has to show as active both in the session's flow and in the coordinator.
        assertTrue(RecordingSession.active.value && RecordingCoordinator.isActive)
        assertEquals(true, widgetRecording(true))
        // These two seconds are the whole length of the take, which is why the stop later reports
        // 2.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        send(RecordingService.ACTION_PAUSE)
        assertTrue(RecordingSession.paused.value)
        // Paused time is not counted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        // The review handle is taken before the stop command, and the completed take is read from
        // it right after.
        val review = PendingReview.expect()
        send(RecordingService.ACTION_STOP_REVIEW)
        val take = review.getCompleted()
        assertEquals(2, take.seconds)
        assertTrue(TakeStore.isTake(app, take.file))
        assertFalse(RecordingSession.active.value || RecordingCoordinator.isActive)
        assertEquals(false, widgetRecording(false))
    }

    @Test
    fun widgetStopBroadcastHandsTheTakeOn() {
        service.create().startCommand(0, 1)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        val review = PendingReview.expect()
        // setPackage limits the broadcast to this app; idling the looper delivers it before the
        // checks.
        app.sendBroadcast(Intent(RecordingService.ACTION_WIDGET_STOP).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        // Three seconds idled with no pause give a take of 3 seconds.
        assertEquals(3, review.getCompleted().seconds)
        assertFalse(RecordingSession.active.value)
        assertEquals(false, widgetRecording(false))
    }

    /** Runs the main looper's clock (Glance's frames wait on it) until the widget draws [look]. */
    private fun drawn(widgets: ShadowAppWidgetManager, look: List<String>) {
        var texts = emptyList<String>()
        repeat(200) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            texts = texts(widgets.getViewFor(1))
            if (texts == look) return
            Thread.sleep(20)
        }
        assertEquals(look, texts)
    }

    /**
     * Collects a view tree's TextView texts depth first, in child order; other views add nothing,
     * and a null view gives an empty list.
     */
    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun widgetDrawsTheIdleLookThenTheTakeBeingRecorded() {
        // Runs androidx.startup's InitializationProvider only when no earlier test has initialised
        // WorkManager.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Glance's session is a WorkManager job, and WorkManager is one per process: it draws on the home screen of
        // the application it started with.
        val host = (WorkManager.getInstance(app) as WorkManagerImpl).applicationContext
        val widgets = shadowOf(AppWidgetManager.getInstance(host))
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, RecordWidgetReceiver::class.java) }
        // The provider is installed and bound as widget id 1 on the host's manager, which is the
        // id that drawn() reads.
        widgets.addInstalledProvider(info)
        widgets.bindAppWidgetId(1, info.provider)
        // An update broadcast naming id 1 makes the receiver draw its idle look.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
        drawn(widgets, listOf("ضبط صدا"))
        service.create().startCommand(0, 1)
        // Four seconds of recording, so the paused time drawn below reads 00:04 in Persian digits.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        // Paused, so the time drawn holds while the looper's clock runs on.
        send(RecordingService.ACTION_PAUSE)
        drawn(widgets, listOf("۰۰:۰۴", "برای توقف ضربه بزنید"))
        // Cancelling stops the recording so the test leaves no session running.
        send(RecordingService.ACTION_CANCEL)
    }
}
