package ir.belrivel.notes.ui.auth

import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val compose = createComposeRule()

    @After
    fun down() = StandInServer.stop()

    /**
     * fetchSemanticsNodes on all matches returns an empty list instead of failing, so the wait can
     * poll until the text appears.
     */
    private fun shows(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun wrongCodeShowsTheErrorAndTheTextedCodeSignsIn() {
        val app: Application = ApplicationProvider.getApplicationContext()
        Session.init(app)
        StandInServer.start()
        compose.setContent { AvajeTheme { LoginScreen() } }
        // Opens the privacy policy and comes back, so the phone form is showing again before the
        // next line types into the field.
        compose.onNodeWithText("سیاست حفظ حریم خصوصی").performScrollTo().performClick()
        shows("سیاست حفظ حریم خصوصی آواژه")
        compose.onNodeWithText("‹ بازگشت").performClick()
        // hasSetTextAction matches the one editable field, so this fails if the screen ever shows
        // more than one.
        compose.onNode(hasSetTextAction()).performTextInput("09120000031")
        compose.onNodeWithText("دریافت کد پیامکی").performClick()
        shows("کد پیامک‌شده رو وارد کن")
        // Six wrong digits are enough to start verification, and no button is pressed before the
        // error appears.
        compose.onNode(hasSetTextAction()).performTextInput("000000")
        shows("کد نادرست یا منقضی شده")
        // The rejected code leaves the session signed out.
        assertFalse(Session.loggedIn.value)
        // Empties the field so the code from the broadcast is the only input.
        compose.onNode(hasSetTextAction()).performTextClearance()
        // The code arrives by SMS: the retriever's broadcast fills it in and signs in.
        val code = StandInServer.stub("/stub/otp?phone=09120000031").getString("code")
        // The broadcast carries a success status and a message with the code inside surrounding
        // text. It is sent with the retriever's permission, so only receivers allowed to hold that
        // permission get it.
        app.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(Bundle().apply {
            putParcelable(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
            putString(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> code: $code")
        }), SmsRetriever.SEND_PERMISSION)
        waitFor { Session.loggedIn.value }
        // The account the server now returns belongs to the phone typed above.
        assertEquals("09120000031", ApiClient().me().phone)
    }
}
