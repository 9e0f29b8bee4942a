/*
 * Renders NoteDetailScreen against StandInServer, signed in and with processing at 0, and works it
 * as a user would: renaming a speaker, publishing, retrying a failed note, deleting notes, making
 * a jozve and switching templates. Each step taken on screen is then checked on the server through
 * a separate ApiClient, polled with waitUntil because the screen's calls complete after the click
 * returns.
 */
package ir.belrivel.notes.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.OnboardingStore
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.capture.PARTIAL_DELETE_LINE
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.upload.UploadQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NoteDetailScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun up() {
        Session.init(app)
        // With processingMs at 0, a created note is already Ready when it is read, which the first
        // test checks.
        StandInServer.processingMs = 0
        StandInServer.start()
        signInAtStandIn("09120000071")
    }

    @After
    fun down() = StandInServer.stop()

    /**
     * Blocks until some node shows exactly the given text, for up to five seconds; waitUntil
     * throws on timeout, so the call also serves as the assertion.
     */
    private fun shows(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsSummaryAndTranscriptRenamesASpeakerAndPublishes() {
        val api = ApiClient()
        val id = api.createTranscription(File(app.cacheDir, "standup.m4a").apply { writeBytes(ByteArray(32_000)) }, "req-detail").noteId!!
        // check() makes sure the note is ready before the screen is shown, so its summary and its
        // single segment can be expected.
        val ready = api.getNote(id).also { check(it.status == NoteStatus.Ready) }
        compose.setContent { AvajeTheme { NoteDetailScreen(CaptureViewModel(app), id, onBack = {}) } }

        shows(ready.summary)
        compose.onNodeWithText(ready.segments.single().text).assertExists()
        // performScrollTo brings the speaker label into view on the scrolling page before the
        // click.
        compose.onNodeWithText("گوینده A").performScrollTo().performClick()
        compose.onNodeWithText("من").performClick()
        compose.onNodeWithText("ذخیره").performClick()
        // The saved name has to reach the server as the speaker name map before the screen is
        // checked for it.
        compose.waitUntil(5_000) { api.getNote(id).speakerNames == mapOf("A" to "من") }
        shows("من")

        compose.onNodeWithText("اشتراک").performScrollTo().performClick()
        compose.onNodeWithText("انتشار").performClick()
        // The publish label is clicked a second time, on the step the first click opens.
        compose.onNodeWithText("انتشار").performClick()
        compose.waitUntil(5_000) { api.getNote(id).published != null }
        // Once the note is published, the screen shows the public URL the server returned.
        shows(api.getNote(id).published!!.url)
    }

    @Test
    fun aFailedNoteRetriesToReadyAndAnotherIsDeletedThroughItsConfirm() {
        val api = ApiClient()
        // Both notes are stubbed as failed right after creation, so the screen opens on the
        // failure state.
        val (retried, dropped) = listOf("retry", "drop").map { name ->
            api.createTranscription(File(app.cacheDir, "$name.m4a").apply { writeBytes(ByteArray(32_000)) }, "req-$name").noteId!!
                .also { StandInServer.stub("/stub/notes/$it/fail", JSONObject()) }
        }
        // open is Compose state, so assigning dropped later recomposes the same screen with the
        // other note.
        var open by mutableStateOf(retried)
        var closed = false
        compose.setContent { AvajeTheme { NoteDetailScreen(CaptureViewModel(app), open, onBack = { closed = true }) } }

        shows("آماده‌سازی این یادداشت ناموفق بود")
        compose.onNodeWithText("تلاش دوباره").performClick()
        // Retrying from the screen has to bring the note to Ready on the server before its summary
        // is expected.
        compose.waitUntil(5_000) { api.getNote(retried).status == NoteStatus.Ready }
        shows(api.getNote(retried).summary)

        open = dropped
        shows("آماده‌سازی این یادداشت ناموفق بود")
        compose.onNodeWithText("حذف یادداشت").performScrollTo().performClick()
        // The confirmation has to appear before anything is deleted.
        compose.onNodeWithText("این یادداشت حذف می‌شود.").assertExists()
        compose.onNodeWithText("حذف کن").performClick()
        waitFor { closed }
        // If getNote succeeds or throws anything other than an ApiException, the cast fails the
        // test.
        assertEquals(404, (runCatching { api.getNote(dropped) }.exceptionOrNull() as ApiException).httpStatus)
    }

    @Test
    fun deletingAPartialNoteDropsItsHeldTail() {
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Two minutes of source, of which the server makes a note of the first; the rest is held on the device.
        val source = File(app.filesDir, "class.m4a").apply { writeBytes(ByteArray(120 * 16_000)) }
        val api = ApiClient()
        // firstMinutes = 1 makes the note cover seconds 0 to 60, so the held tail starts at 60.
        val id = api.createTranscription(source, "req-partial-page", firstMinutes = 1).noteId!!
        UploadQueue.holdPartialTail(app, id, source, source.name, sourceSec = 120, startSec = 60)
        // Its two speakers would open the speaker tour over the page.
        OnboardingStore(app).markMultiSpeakerTourSeen()
        var closed = false
        compose.setContent { AvajeTheme { NoteDetailScreen(CaptureViewModel(app), id, onBack = { closed = true }) } }

        shows(api.getNote(id).summary)
        compose.onNodeWithContentDescription("بیشتر").performClick()
        compose.onNodeWithText("حذف یادداشت").performClick()
        // For a partial note, the delete confirmation includes PARTIAL_DELETE_LINE.
        compose.onNodeWithText(PARTIAL_DELETE_LINE, substring = true).assertExists()
        compose.onNodeWithText("حذف کن").performClick()
        waitFor { closed }
        // After the delete, no tail is held for the note.
        assertEquals(emptyList<Any>(), UploadQueue.tailsOf(id))
    }

    @Test
    fun anEligibleNotesJozveOfferMakesTheJozve() {
        val api = ApiClient()
        // The note is made with builtin_lecture as its template.
        val id = api.createTranscription(File(app.cacheDir, "lecture.m4a").apply { writeBytes(ByteArray(32_000)) }, "req-jozve",
            templateId = "builtin_lecture").noteId!!
        // A long enough body for a jozve.
        val body = "درس امروز. ".repeat(150)
        api.updateNote(id, bodyMd = body)
        // Read before the screen opens, so that the number of times this text is shown can be
        // counted after the jozve is made.
        val said = api.getNote(id).segments.single().text
        compose.setContent { AvajeTheme { NoteDetailScreen(CaptureViewModel(app), id, onBack = {}) } }

        shows(body.trim())
        compose.onNodeWithText("ساخت جزوه").performClick()
        compose.waitUntil(5_000) { api.getNote(id).jozveGenerated }
        // The jozve's body lists what was said, beside the transcript's own turn.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(said).fetchSemanticsNodes().size == 2 }
        // The offer is gone once the jozve exists.
        compose.onNodeWithText("ساخت جزوه").assertDoesNotExist()
    }

    @Test
    fun switchingTheTemplateRebuildsTheSummaryWithIt() {
        val file = File(app.cacheDir, "standup.m4a").apply { writeBytes(ByteArray(32_000)) }
        // The note starts on builtin_general, whose name the template chip shows below.
        val id = ApiClient().createTranscription(file, "req-switch", templateId = "builtin_general").noteId!!
        compose.setContent { AvajeTheme { NoteDetailScreen(CaptureViewModel(app), id, onBack = {}) } }

        shows("قالب: عمومی")
        compose.onNodeWithText("قالب: عمومی").performClick()
        compose.onNodeWithText("جلسه").performClick()
        // Rebuilding changes the chip first; the summary naming the new template can take longer,
        // so the wait below allows 10 s.
        compose.onNodeWithText("ساخت دوباره با این قالب").performClick()
        shows("قالب: جلسه")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("با قالب «جلسه».", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
