package ir.belrivel.notes.ui.billing

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.BuildConfig
import ir.belrivel.notes.billing.StoreCatalog
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.signInAtStandIn
import ir.belrivel.notes.ui.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BillingViewModelTest {
    @After
    fun down() = StandInServer.stop()

    @Test
    fun pricesComeFromTheCatalogAndAWebPurchaseOpensTheBrowserAndStaysUnpaid() {
        val app: Application = ApplicationProvider.getApplicationContext()
        Session.init(app)
        StandInServer.start()
        signInAtStandIn("09120000071")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val vm = BillingViewModel(app)
        vm.loadPrices()
        waitFor { vm.storePrices.isNotEmpty() }
        assertEquals(ApiClient().webCatalog().mapValues { it.value.toLong() }, vm.storePrices)
        val pack = StoreCatalog.packs.first()
        vm.purchase(activity, pack, null)
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.dataString!!.startsWith(BuildConfig.BASE_URL + "pay/"))
        assertEquals(BillingUiState.Idle, vm.uiState)
        val me = ApiClient().me()
        assertEquals(30, me.entitlements.remaining)
        assertEquals(pack.sku, me.unfinishedCheckout!!.productId)
    }
}
