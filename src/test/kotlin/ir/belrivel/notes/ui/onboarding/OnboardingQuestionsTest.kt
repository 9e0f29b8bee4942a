/*
 * Follows the onboarding answers from the screen into OnboardingProfileStore and then to the
 * server. Choices are made screen by screen and stored locally by the time onFinish fires. A phone
 * sign-in through LoginViewModel then follows, by requesting a code and submitting it. Afterwards
 * the server reports the chosen use case and the local store reads back as an empty profile.
 */
package ir.belrivel.notes.ui.onboarding

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.data.OnboardingProfile
import ir.belrivel.notes.data.OnboardingProfileStore
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.auth.LoginStep
import ir.belrivel.notes.ui.auth.LoginViewModel
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingQuestionsTest {
    @get:Rule val compose = createComposeRule()

    @After
    fun down() = StandInServer.stop()

    @Test
    fun answersAreStoredAndSentWithVerify() {
        val app: Application = ApplicationProvider.getApplicationContext()
        Session.init(app)
        StandInServer.start()
        var finished = false
        compose.setContent { AvajeTheme { OnboardingQuestionsScreen(onFinish = { finished = true }, onLogin = {}) } }
        // The option may lie below the visible area, so it is scrolled into view before the click.
        compose.onNodeWithText("جلسه‌ی کاری").performScrollTo().performClick()
        compose.onNodeWithText("ادامه").performClick()
        // onFirst picks the first text field, which takes the job role, in case the screen holds
        // more than one.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("PM")
        compose.onNodeWithText("ادامه").performClick()
        compose.onNodeWithText("شروع کنیم").performClick()
        compose.onNodeWithText("لینکدین").performScrollTo().performClick()
        compose.onNodeWithText("ادامه").performClick()
        // onFinish fires after the last answer; runOnIdle waits until that click has been handled.
        compose.runOnIdle { assertEquals(true, finished) }
        // The stored profile holds option keys such as meeting and linkedin, not the labels shown.
        assertEquals(OnboardingProfile(useCase = "meeting", jobRole = "PM", foundVia = "linkedin"), OnboardingProfileStore(app).read())
        val login = LoginViewModel()
        login.setPhone("09120000061")
        login.sendCode("sms")
        // The step turns to Code only after the server answers the send request, so the test waits
        // for it.
        waitFor { login.ui.value.step == LoginStep.Code }
        login.setCode(StandInServer.stub("/stub/otp?phone=09120000061").getString("code"))
        waitFor { Session.loggedIn.value }
        assertEquals("meeting", ApiClient().me().useCase)
        // A default OnboardingProfile after sign-in shows the answers are cleared from the store
        // once sent.
        assertEquals(OnboardingProfile(), OnboardingProfileStore(app).read())
    }
}
