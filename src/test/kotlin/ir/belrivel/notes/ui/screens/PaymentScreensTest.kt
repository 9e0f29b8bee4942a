/*
 * Checks the purchase screens against one fixed free account. The result screen names the bought
 * plan and the new balance, and its button closes it. The paywall asks for confirmation before
 * passing the chosen StoreProduct to onPurchase. A Success billing state replaces the offer with a
 * success card whose button closes the screen.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ir.belrivel.notes.billing.StoreProduct
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.billing.BillingUiState
import ir.belrivel.notes.ui.theme.AvajeTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaymentScreensTest {
  @get:Rule val compose = createComposeRule()

  /**
   * A fixed free account shared by all three tests.
   */
  private val me = ApiClient.Me("09120000000", "active", ApiClient.Entitlements("free", "none", 0, 0, 600))

  @Test
  fun paymentResultShowsTheBoughtPlanAndBalanceAndCloses() {
    var closed = 0
    compose.setContent { AvajeTheme { PaymentResultScreen(PaymentResultArgs("success", "plan_pro_30d", "r1"), me) { closed++ } } }
    compose.onNodeWithText("پلن پرو برای شما فعال شد").assertExists()
    // substring = true because the balance is part of a longer line of text.
    compose.onNodeWithText("۱۰ ساعت", substring = true).assertExists()
    compose.onNodeWithText("بازگشت به حساب کاربری").performClick()
    compose.runOnIdle { assertEquals(1, closed) }
  }

  @Test
  fun paywallConfirmsAPlanBeforeBuyingIt() {
    val bought = mutableListOf<StoreProduct>()
    // storePrices supplies the price for the pro SKU, which the screen shows written out in words.
    compose.setContent { AvajeTheme { PaywallScreen(me, onPurchase = { bought += it }, storePrices = mapOf("plan_pro_30d" to 2_900_000L)) } }
    // The free account's hero is the recommended plan, priced from the server's catalog.
    compose.onNodeWithText("۲ میلیون و ۹۰۰ هزار تومان").assertExists()
    // The buy button can lie below the visible part of the paywall, so it is scrolled into view
    // first.
    compose.onNodeWithText("خرید پرو").performScrollTo().performClick()
    // The first tap only opens the confirmation, and the purchase is reported after the pay
    // button.
    compose.onNodeWithText("خرید پلن پرو").assertExists()
    compose.onNodeWithText("پرداخت").performClick()
    // Only the SKU is compared, since the other StoreProduct fields do not matter here.
    compose.runOnIdle { assertEquals(listOf("plan_pro_30d"), bought.map { it.sku }) }
  }

  @Test
  fun paywallShowsTheSuccessCardOnceBought() {
    var closed = 0
    // Passing BillingUiState.Success makes the paywall draw the success card from the start.
    compose.setContent { AvajeTheme { PaywallScreen(me, onClose = { closed++ }, billingUiState = BillingUiState.Success(me)) } }
    compose.onNodeWithText("خرید شما ثبت شد").assertExists()
    compose.onNodeWithText("باشه").performClick()
    compose.runOnIdle { assertEquals(1, closed) }
  }
}
