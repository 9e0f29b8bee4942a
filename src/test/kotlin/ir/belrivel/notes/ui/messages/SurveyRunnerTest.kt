/*
 * Walks a two-question survey through MessageDetailScreen and MessagesViewModel against
 * StandInServer. The first question is answered and the screen advances. The server's copy of the
 * second question is then made required while the screen still treats it as optional, so the skip
 * is refused and an error appears. Typed text is then accepted, and the message is marked answered
 * on the server.
 */
package ir.belrivel.notes.ui.messages

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.signInAtStandIn
import ir.belrivel.notes.ui.theme.AvajeTheme
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurveyRunnerTest {
    @get:Rule val compose = createComposeRule()

    @After
    fun down() = StandInServer.stop()

    /**
     * Polls the semantics tree for up to five seconds until some node shows the text, since screen
     * changes wait on server replies.
     */
    private fun shows(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun answersAreSentAndARejectedAnswerShowsItsError() {
        val app: Application = ApplicationProvider.getApplicationContext()
        Session.init(app)
        StandInServer.start()
        signInAtStandIn("09120000021")
        // stub returns the created message as JSON, and its id is what the screen loads.
        val id = StandInServer.stub("/stub/messages", JSONObject(
            """{"kind":"survey","label":"poll","title":"Survey","questions":[
               {"id":"q1","text":"Which?","kind":"single","options":[{"key":"a","label":"Alpha"},{"key":"b","label":"Beta"}]},
               {"id":"q2","text":"Why?","kind":"short_text","optional":true}]}""")).getString("id")
        val vm = MessagesViewModel(app)
        compose.setContent { AvajeTheme { MessageDetailScreen(vm, id, onBack = {}, onFinished = {}, onCta = {}) } }
        shows("Which?")
        compose.onNodeWithText("Beta").performClick()
        compose.onNodeWithText("بعدی").performClick()
        shows("Why?")
        // The survey now needs q2, which the screen still shows as optional: the server refuses.
        synchronized(StandInServer.lock) { StandInServer.world.messages.getValue(id).questions[1].put("optional", false) }
        compose.onNodeWithText("این یکی را رد کن").performClick()
        shows("این سؤال جواب لازم دارد")
        // The refused skip leaves the screen on q2, so its text field is still there to fill.
        compose.onNode(hasSetTextAction()).performTextInput("Because")
        compose.onNodeWithText("ثبت پاسخ‌ها").performClick()
        shows("ممنون")
        // The check goes to the server, so answered must be set on the stored message and not only
        // in the view model.
        assertTrue(ApiClient().message(id).item.answered)
    }
}
