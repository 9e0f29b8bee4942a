package ir.belrivel.notes.ui.capture

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.recording.TakeStore
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.signInAtStandIn
import ir.belrivel.notes.upload.UploadQueue
import ir.belrivel.notes.upload.UploadStatus
import ir.belrivel.notes.util.ExtractedAudio
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The capture jobs, from the first tap to the upload queue, through CaptureViewModel. */
@RunWith(RobolectricTestRunner::class)
class CaptureFlowTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val api = ApiClient()
    /**
     * A new model is built in up() for every test, after sign-in.
     */
    private lateinit var vm: CaptureViewModel

    @Before
    fun up() {
        // WorkManager starts through the manifest's androidx.startup provider, once per process.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The session is initialised before signInAtStandIn, which saves the token through it.
        Session.init(app)
        StandInServer.processingMs = 0
        StandInServer.start()
        signInAtStandIn(PHONE)
        vm = CaptureViewModel(app)
    }

    @After
    fun down() = StandInServer.stop()

    /**
     * The cast throws unless the state is already UploadReview, so it is read only after until()
     * has seen that state.
     */
    private val review get() = vm.state.value as CaptureState.UploadReview

    @Test
    fun importAnAudioFileToReview() {
        // 48,000 bytes in a repeating byte pattern, so the content comparison below would catch a
        // truncated or reordered copy.
        val picked = File(app.filesDir, "memo.m4a").apply { writeBytes(ByteArray(48_000) { it.toByte() }) }
        vm.beginImport(Uri.fromFile(picked), picked.length(), false) { fail("copy failed") }
        // The model switches to Importing at once, before the copy finishes.
        assertTrue(vm.state.value is CaptureState.Importing)
        // Waits for both conditions, so the checks below never see a review whose duration is
        // still unread.
        until { vm.state.value is CaptureState.UploadReview && review.durationRead }
        assertFalse(review.recorded || review.isWholeVideo)
        // The review works on a copy of the file, not on the picked file itself.
        assertNotEquals(picked.path, review.file.path)
        assertTrue(picked.readBytes().contentEquals(review.file.readBytes()))
    }

    @Test
    fun extractTheAudioOfAVideoToReview() {
        val audio = File(app.cacheDir, "extracted.m4a").apply { writeBytes(ByteArray(16_000)) }
        // The device's media extractor is not on this host: the model takes its track as given.
        vm.extractor = { _, _, progress, _ -> progress(0.5f); ExtractedAudio(audio, 61.4) }
        vm.beginExtraction(Uri.parse("content://media/video.mp4"), { fail("too large") }, { fail("fallback $it") })
        until { vm.state.value is CaptureState.UploadReview }
        // The 61.4 seconds arrive in the review as 61.0, a whole number of seconds.
        assertEquals(CaptureState.UploadReview(audio, 61.0, durationRead = true), vm.state.value)
    }

    @Test
    fun reviewTemplateStepStoreQueued() {
        val take = TakeStore.newFile(app).apply { writeBytes(ByteArray(16_000)) }
        vm.enterReview(take, 2)
        vm.toTemplateStep(null)
        assertEquals(take, (vm.state.value as CaptureState.TemplateStep).review.file)
        // Going back and forward again still leaves a template step that accepts the upload.
        vm.backToReview()
        vm.toTemplateStep(null)
        vm.confirmUpload("builtin_meeting")
        // Confirming hands the take to the queue and returns the model to Idle.
        until { vm.state.value == CaptureState.Idle }
        // The route opens the making-note screen with the stored item, once.
        val id = vm.takeStoredItemId()!!
        assertNull(vm.takeStoredItemId())
        // single fails if the queue holds zero entries, or more than one, with this id.
        val item = UploadQueue.items.value.single { it.id == id }
        assertEquals(UploadStatus.Queued, item.status)
        // A take from TakeStore is queued with the template chosen and the capture method
        // "record".
        assertEquals("builtin_meeting" to "record", item.templateId to item.captureMethod)
        // The queue holds its own copy, so the take is gone.
        assertFalse(take.exists())
        // Clears the entry this test queued.
        UploadQueue.remove(app, id)
    }

    @Test
    fun recoverAnUnsentTake() {
        // 24,000 bytes of take are offered below as 3 seconds.
        val take = TakeStore.newFile(app).apply { writeBytes(ByteArray(24_000)) }
        vm.scanForUnsentTakes()
        // The scan runs in the background, so the loop waits for the offer to be published.
        until { vm.recoverable.value.isNotEmpty() }
        val offered = vm.recoverable.value.single()
        assertEquals(take to 3, offered.file to offered.seconds)
        vm.recoverTake(offered)
        // Recovering a take removes its offer at once.
        assertTrue(vm.recoverable.value.isEmpty())
        // The recovered take enters review marked as recorded, with its 3 seconds already read.
        assertEquals(CaptureState.UploadReview(take, 3.0, durationRead = true, recorded = true), vm.state.value)
    }

    @Test
    fun partialNoteContinueRepickAndDiscard() {
        // Two minutes of source, of which the server makes a note of the first one.
        val source = File(app.filesDir, "class.m4a").apply { writeBytes(ByteArray(120 * 16_000)) }
        // firstMinutes = 1 makes the server note only the first minute of the two, which leaves
        // the note partial.
        val id = api.createTranscription(source, "req-partial", firstMinutes = 1).noteId!!
        vm.refreshNotes()
        until { NotesRepository.find(id)?.partial != null }
        val note = NotesRepository.find(id)!!
        var outcome: PartialOutcome? = null
        // With tailOnDevice set to false, nothing is held on the device to continue, so the
        // outcome is NoTail.
        vm.continuePartial(note, { outcome = it }, tailOnDevice = false)
        until { outcome != null }
        assertEquals(PartialOutcome.NoTail, outcome)
        // Picking another file is refused; the same file (its length matches) is held and continued.
        outcome = null
        // Before the reader is replaced, this file's measured length does not match the note, so
        // it counts as another file.
        vm.repickPartial(note, Uri.fromFile(source)) { outcome = it }
        until { outcome != null }
        assertEquals(PartialOutcome.NotSameFile, outcome)
        // The reader now reports 120 s, which matches the two minutes of the source.
        vm.durationReader = { 120.0 }
        outcome = null
        vm.repickPartial(note, Uri.fromFile(source)) { outcome = it }
        until { outcome != null }
        assertEquals(PartialOutcome.Started, outcome)
        // Continuing queues exactly one tail for the note.
        assertEquals(UploadStatus.Queued, UploadQueue.tailsOf(id).single().status)
        // Deleting the note discards the rest held on the device.
        vm.deleteNote(id)
        until { UploadQueue.tailsOf(id).isEmpty() }
    }

    /**
     * idleFor moves the looper's clock forward, so delayed posts that come due within ms run.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls every 50 ms of looper time plus 10 ms of real sleep, so background threads can
     * progress. After 5 s of real time, check throws IllegalStateException.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(50)
            Thread.sleep(10)
        }
    }

    private companion object {
        /**
         * This class's own phone, separate from the numbers the other test classes sign in with.
         */
        const val PHONE = "09120000003"
    }
}
