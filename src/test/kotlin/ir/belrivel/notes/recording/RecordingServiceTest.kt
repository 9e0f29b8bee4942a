package ir.belrivel.notes.recording

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Recording through the service, with Robolectric's MediaRecorder standing in for the mic. */
@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val service = Robolectric.buildService(RecordingService::class.java, RecordingService.startIntent(app))

    @Before
    fun up() = freshWidgetStore()

    private fun send(action: String) =
        service.withIntent(Intent(app, RecordingService::class.java).setAction(action)).startCommand(0, 0)

    /** Waits up to 5 s for the widget's stored state to become [expected]. */
    private fun widgetRecording(expected: Boolean): Boolean? {
        var v: Boolean? = null
        repeat(50) {
            ShadowLooper.idleMainLooper()
            v = runBlocking { RecordWidgetState.store(app).data.first()[RecordWidgetState.KEY_IS_RECORDING] }
            if (v == expected) return v
            Thread.sleep(100)
        }
        return v
    }

    @Test
    fun startPauseStopReviewHandsTheTakeToReview() {
        service.create().startCommand(0, 1)
        assertTrue(RecordingSession.active.value && RecordingCoordinator.isActive)
        assertEquals(true, widgetRecording(true))
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        send(RecordingService.ACTION_PAUSE)
        assertTrue(RecordingSession.paused.value)
        // Paused time is not counted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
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
        app.sendBroadcast(Intent(RecordingService.ACTION_WIDGET_STOP).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()
        assertEquals(3, review.getCompleted().seconds)
        assertFalse(RecordingSession.active.value)
        assertEquals(false, widgetRecording(false))
    }
}
