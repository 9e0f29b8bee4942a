package ir.belrivel.notes.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.theme.AvajeTheme
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NoteDetailScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun down() = StandInServer.stop()

    private fun shows(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsSummaryAndTranscriptRenamesASpeakerAndPublishes() {
        Session.init(app)
        StandInServer.processingMs = 0
        StandInServer.start()
        signInAtStandIn("09120000071")
        val api = ApiClient()
        val id = api.createTranscription(File(app.cacheDir, "standup.m4a").apply { writeBytes(ByteArray(32_000)) }, "req-detail").noteId!!
        val ready = api.getNote(id).also { check(it.status == NoteStatus.Ready) }
        compose.setContent { AvajeTheme { NoteDetailScreen(CaptureViewModel(app), id, onBack = {}) } }

        shows(ready.summary)
        compose.onNodeWithText(ready.segments.single().text).assertExists()
        compose.onNodeWithText("گوینده A").performClick()
        compose.onNodeWithText("من").performClick()
        compose.onNodeWithText("ذخیره").performClick()
        compose.waitUntil(5_000) { api.getNote(id).speakerNames == mapOf("A" to "من") }
        shows("من")

        compose.onNodeWithText("اشتراک").performClick()
        compose.onNodeWithText("انتشار").performClick()
        compose.onNodeWithText("انتشار").performClick()
        compose.waitUntil(5_000) { api.getNote(id).published != null }
        shows(api.getNote(id).published!!.url)
    }

    @Test
    fun switchingTheTemplateRebuildsTheSummaryWithIt() {
        Session.init(app)
        StandInServer.processingMs = 0
        StandInServer.start()
        signInAtStandIn("09120000072")
        val file = File(app.cacheDir, "standup.m4a").apply { writeBytes(ByteArray(32_000)) }
        val id = ApiClient().createTranscription(file, "req-switch", templateId = "builtin_general").noteId!!
        compose.setContent { AvajeTheme { NoteDetailScreen(CaptureViewModel(app), id, onBack = {}) } }

        shows("قالب: عمومی")
        compose.onNodeWithText("قالب: عمومی").performClick()
        compose.onNodeWithText("جلسه").performClick()
        compose.onNodeWithText("ساخت دوباره با این قالب").performClick()
        shows("قالب: جلسه")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("با قالب «جلسه».", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
