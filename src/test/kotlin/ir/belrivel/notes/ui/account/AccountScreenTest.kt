package ir.belrivel.notes.ui.account

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import ir.belrivel.notes.BuildConfig
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.billing.BillingUiState
import ir.belrivel.notes.ui.billing.BillingViewModel
import ir.belrivel.notes.ui.components.LocalToaster
import ir.belrivel.notes.ui.components.Toaster
import ir.belrivel.notes.ui.signInAtStandIn
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()

    @After
    fun down() = StandInServer.stop()

    private fun account(phone: String): ApiClient.Me {
        Session.init(compose.activity)
        StandInServer.start()
        signInAtStandIn(phone)
        return ApiClient().me()
    }

    private fun show(me: ApiClient.Me) = compose.setContent {
        AvajeTheme {
            CompositionLocalProvider(LocalToaster provides Toaster()) {
                // The navigation callbacks do nothing, because these tests check only what the
                // screen shows and which activity it starts.
                AccountScreen(me, null, onSignOut = {}, onNotes = {}, onTasks = {}, onRecord = {})
            }
        }
    }

    @Test
    fun showsThePlanAndMinutesOfMe() {
        account("09120000041")
        // The gift is stubbed after sign-in, and the screen is shown with a fresh me(), so the
        // account it reads includes the gift.
        StandInServer.stub("/stub/gifts", JSONObject().put("phone", "09120000041").put("sender_name", "Ali").put("plan_id", "starter"))
        show(ApiClient().me())
        compose.onNodeWithText("پلن پایه").assertExists()
        compose.onNodeWithText("۳ ساعت و ۳۰ دقیقه").assertExists()
        compose.onNodeWithText("هدیه‌ی Ali · پلن پایه").assertExists()
    }

    @Test
    fun paywallPricesComeFromTheCatalogAndAPurchaseOpensTheBrowserUnpaid() {
        show(account("09120000042"))
        compose.onNodeWithText("ارتقای پلن").performScrollTo().performClick()
        compose.onNodeWithText("خرید ساعت").assertExists()
        // Takes the BillingViewModel scoped to the activity. The checks below treat it as the same
        // instance the paywall drives.
        val vm = ViewModelProvider(compose.activity)[BillingViewModel::class.java]
        waitFor { vm.storePrices.isNotEmpty() }
        // The prices shown match the server's web catalogue, with each value widened to Long.
        assertEquals(ApiClient().webCatalog().mapValues { it.value.toLong() }, vm.storePrices)
        compose.onNodeWithText("۲۱۰ هزار تومان").performScrollTo()
        compose.onNodeWithText("بسته ۲ ساعته").performClick()
        // The browser intent is started asynchronously, so the main looper keeps running until the
        // intent is recorded.
        waitFor { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val browser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith(BuildConfig.BASE_URL + "pay/"))
        assertEquals(BillingUiState.Idle, vm.uiState)
        val me = ApiClient().me()
        // Nothing is credited yet. The balance stays at the new account's 30, and the checkout for
        // the picked product stays unfinished.
        assertEquals(30, me.entitlements.remaining)
        assertEquals("topup_120", me.unfinishedCheckout!!.productId)
    }
}
