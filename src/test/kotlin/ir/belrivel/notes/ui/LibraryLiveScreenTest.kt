/*
 * Shows LibraryLiveScreen over StandInServer with two notes already processed, then searches for
 * one and checks that tapping it passes its id to onOpenNote. processingMs is set to 0 before
 * start(), so the notes are ready as soon as they are created, and the screen loads them through
 * CaptureViewModel.
 */
package ir.belrivel.notes.ui

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.theme.AvajeTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryLiveScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun down() = StandInServer.stop()

    /**
     * True when at least one node shows exactly the given text; unlike onNodeWithText, it fails
     * neither on no match nor on several.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsReadyNotesFindsOneBySearchAndOpensIt() {
        Session.init(app)
        StandInServer.processingMs = 0
        StandInServer.start()
        signInAtStandIn("09120000071")
        // Two takes the stand-in turns into ready notes, named after their files.
        val api = ApiClient()
        // Destructuring keeps the first id, the standup note's, for the final check.
        val (standup, _) = listOf("standup.m4a", "lecture.m4a").map { name ->
            api.createTranscription(File(app.cacheDir, name).apply { writeBytes(ByteArray(32_000)) }, "req-$name").noteId!!
        }
        val vm = CaptureViewModel(app)
        var opened: String? = null
        compose.setContent {
            // Only onOpenNote records anything; the other callbacks do nothing here.
            AvajeTheme { LibraryLiveScreen(vm, onOpenNote = { opened = it }, {}, {}, {}, {}, {}, {}) }
        }
        compose.waitUntil(5_000) { shows("یادداشت standup") && shows("یادداشت lecture") }

        compose.onNodeWithContentDescription("جستجو").performClick()
        // The search field is found as the one node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextInput("standup")
        // Waiting for the other note to vanish shows the filter has taken effect before the tap.
        compose.waitUntil(5_000) { !shows("یادداشت lecture") }
        compose.onNodeWithText("یادداشت standup").performClick()
        assertEquals(standup, opened)
    }
}
