/*
 * Renders TemplatesScreen with the template list collected from a CaptureViewModel's flow, then
 * deletes a template the test created on StandInServer. The view model loads the templates by
 * itself after it is constructed, so the test polls its flow before touching the UI. After the
 * confirm, it polls again to see the deletion reach both the flow and the server list.
 */
package ir.belrivel.notes.ui.screens

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.data.TemplateSaveBody
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.signInAtStandIn
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.waitFor
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplatesScreenTest {
  @get:Rule val compose = createComposeRule()
  private val app: Application = ApplicationProvider.getApplicationContext()

  @After
  fun down() = StandInServer.stop()

  @Test
  fun listsTheTemplatesAndDeletesOneThroughItsConfirm() {
    // Session.init, the server start and the sign-in all come before any ApiClient or view model
    // call.
    Session.init(app)
    StandInServer.start()
    signInAtStandIn("09120000071")
    val mine = ApiClient().createTemplate(TemplateSaveBody("Mine", false, "full", "en"))
    val vm = CaptureViewModel(app)
    compose.setContent {
      // The list is collected inside the composition, so the screen recomposes whenever
      // vm.templates changes.
      AvajeTheme { TemplatesScreen({}, vm.templates.collectAsState().value, "builtin_general", vm) }
    }
    waitFor { vm.templates.value.any { it.id == mine.id } }
    // A built-in entry is listed beside the user's own template.
    compose.onNodeWithText("پیش‌فرض").assertExists()
    compose.onNodeWithText("Mine").performClick()
    // The delete action is scrolled into view first, and the next click confirms it.
    compose.onNodeWithText("حذف قالب").performScrollTo().performClick()
    compose.onNodeWithText("حذف کن").performClick()
    waitFor { vm.templates.value.none { it.id == mine.id } }
    assertTrue(ApiClient().listTemplates().templates.none { it.id == mine.id })
    // The deleted template also leaves the rendered list.
    compose.onNodeWithText("Mine").assertDoesNotExist()
  }
}
