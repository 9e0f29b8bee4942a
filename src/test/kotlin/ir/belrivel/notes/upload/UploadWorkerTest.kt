/*
 * Runs the upload queue and its WorkManager worker against StandInServer under Robolectric. Each
 * test enqueues or hand-builds a queue item and calls networkUp. It then pumps the main looper
 * with until while the worker runs on its own threads. Finally it checks UploadQueueStore, the
 * audio file on disk and the notes on the server. Setup runs in order: WorkManager is initialised
 * if needed, the server starts with zero processing time, then Session is initialised and the test
 * signs in.
 */
package ir.belrivel.notes.upload

import android.content.Context
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import ir.belrivel.notes.data.UploadQueueStore
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.networkUp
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
import java.io.File

/** The upload queue and its WorkManager worker, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class UploadWorkerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun up() {
        // WorkManager starts through the manifest's androidx.startup provider, once per process.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Zero processing time, so a completed upload turns into a note without delay.
        StandInServer.processingMs = 0
        StandInServer.start()
        Session.init(ctx)
        signInAtStandIn(PHONE)
    }

    @After
    fun down() = StandInServer.stop()

    private fun take(seconds: Int): String {
        // The take is 40,000 bytes counting up and wrapping every 256, written under the same
        // cache name on every call.
        val file = File(ctx.cacheDir, "take.m4a").apply { writeBytes(ByteArray(40_000) { it.toByte() }) }
        // enqueue returns the queue id, which the !! requires to be non-null. networkUp runs after
        // the item is queued.
        return UploadQueue.enqueue(ctx, file, file.name, seconds, captureMethod = "record")!!.also { networkUp(ctx) }
    }

    /** Runs the main looper until [done] holds, for up to 20 s of the worker's threads. */
    private fun until(done: () -> Boolean) {
        // Runs 200 rounds of 100 ms. On timeout it returns silently, so the caller's assertions
        // report the failure.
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
        // The item leaves the store once its note is made.
        until { UploadQueueStore.get(id) == null }
        assertNull(UploadQueueStore.get(id))
        // A successful upload also deletes the queued audio file.
        assertFalse(File(path).exists())
        assertEquals(1, ApiClient().listNotes().size)
    }

    @Test
    fun a402HoldsTheTakeUntilRemoved() {
        // An hour needs 60 minutes; a new account has 30.
        val id = take(3600)
        // The refusal marks the item Failed and keeps it in the store rather than dropping it.
        until { UploadQueueStore.get(id)?.status == UploadStatus.Failed }
        val held = UploadQueueStore.get(id)!!
        assertEquals("insufficient_minutes", held.lastError)
        // The needed and remaining minutes from the refusal are stored on the item: 60 needed, 30
        // left.
        assertEquals(60 to 30, held.lastNeedMinutes to held.lastRemainingMinutes)
        assertTrue(ApiClient().listNotes().isEmpty())
        // remove deletes both the held entry and its audio file.
        UploadQueue.remove(ctx, id)
        assertNull(UploadQueueStore.get(id))
        assertFalse(File(held.audioPath).exists())
    }

    @Test
    fun aTakeCompletedBeforeAKillSettlesOnItsNoteAtTheNextStart() {
        // The process died after the complete call: the queue still holds the take, uploading,
        // with its upload_id, and the server already made its note.
        val api = ApiClient()
        val file = File(ctx.cacheDir, "killed.m4a").apply { writeBytes(ByteArray(40_000) { it.toByte() }) }
        // Replays a whole upload by hand: start a 30-second take, put every part, then complete,
        // so the server has already made the note.
        val s = api.startUpload(StartBody("req-k", file.length(), "m4a", "create", null, 30))
        // Each part's offset is (n - 1) times partSize, so parts count from 1: part 1 starts at
        // byte 0 and part 2 at partSize.
        s.parts.forEach { api.putPart(it.url, file, (it.n - 1) * s.partSize, it.size) {} }
        api.completeTranscription(s.uploadId, "req-k", "record", null, null)
        UploadQueue.attach(ctx)
        // The item is left Uploading with the server's uploadId, the state a kill right after
        // complete leaves behind.
        val item = UploadQueueItem("killed", "req-k", file.path, file.name, 30, 1L, UploadStatus.Uploading, 1, uploadId = s.uploadId)
        UploadQueueStore.add(item)
        networkUp(ctx)
        // reconcile settles the item on the existing note, and the single note asserted below
        // shows it wasn't uploaded a second time.
        UploadQueue.reconcile(ctx)
        until { UploadQueueStore.get(item.id) == null }
        assertNull(UploadQueueStore.get(item.id))
        assertEquals(1, api.listNotes().size)
    }

    private companion object {
        const val PHONE = "09120000002"
    }
}
