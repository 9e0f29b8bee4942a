package ir.belrivel.notes.upload

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.NetworkState
import ir.belrivel.notes.data.UploadQueueStore
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.signInAtStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** The upload queue and its WorkManager worker, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun up() {
        // WorkManager starts through the manifest's androidx.startup provider, once per process.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        StandInServer.processingMs = 0
        StandInServer.start()
        Session.init(ctx)
        signInAtStandIn(PHONE)
    }

    @After
    fun down() = StandInServer.stop()

    private fun take(seconds: Int): String {
        val file = File(ctx.cacheDir, "take.m4a").apply { writeBytes(ByteArray(40_000) { it.toByte() }) }
        return UploadQueue.enqueue(ctx, file, file.name, seconds, captureMethod = "record")!!.also { networkUp() }
    }

    /** The host's network turns validated, as WorkManager's CONNECTED constraint reads it. */
    private fun networkUp() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        // WorkManager starts once per process. An earlier test's take, cancelled before it ever ran, keeps its
        // network tracker listening to a callback the test's end has dropped: tell the tracker itself.
        (WorkManager.getInstance(ctx) as WorkManagerImpl).trackers.networkStateTracker.state = NetworkState(true, true, false, true)
    }

    /** Runs the main looper until [done] holds, for up to 20 s of the worker's threads. */
    private fun until(done: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            Thread.sleep(100)
        }
    }

    @Test
    fun queuedTakeUploadsThroughTheWorkerAndBecomesANote() {
        val id = take(30)
        val path = UploadQueueStore.get(id)!!.audioPath
        until { UploadQueueStore.get(id) == null }
        assertNull(UploadQueueStore.get(id))
        assertFalse(File(path).exists())
        assertEquals(1, ApiClient().listNotes().size)
    }

    @Test
    fun a402HoldsTheTakeUntilRemoved() {
        // An hour needs 60 minutes; a new account has 30.
        val id = take(3600)
        until { UploadQueueStore.get(id)?.status == UploadStatus.Failed }
        val held = UploadQueueStore.get(id)!!
        assertEquals("insufficient_minutes", held.lastError)
        assertEquals(60 to 30, held.lastNeedMinutes to held.lastRemainingMinutes)
        assertTrue(ApiClient().listNotes().isEmpty())
        UploadQueue.remove(ctx, id)
        assertNull(UploadQueueStore.get(id))
        assertFalse(File(held.audioPath).exists())
    }

    private companion object {
        const val PHONE = "09120000002"
    }
}
