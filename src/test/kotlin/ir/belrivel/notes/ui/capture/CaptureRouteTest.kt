/*
 * Drives CaptureRoute through its states by writing the view model's state flow directly. It then
 * checks the text each state draws and the callbacks and service intents its buttons produce.
 * WorkManager and Session have to be set up before the view model is built, and the content has to
 * be set before any state is pushed. The test ends by confirming an upload and waiting until the
 * route reports the queued item's id. It then removes that item from UploadQueue so it does not
 * stay in the shared queue.
 */
package ir.belrivel.notes.ui.capture

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.recording.TakeStore
import ir.belrivel.notes.ui.components.LocalToaster
import ir.belrivel.notes.ui.components.Toaster
import ir.belrivel.notes.upload.UploadQueue
import ir.belrivel.notes.util.formatElapsed
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** CaptureRoute draws the screen of each capture state and wires its buttons to the model. */
@RunWith(RobolectricTestRunner::class)
class CaptureRouteTest {
    @get:Rule
    val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun eachStateHasItsScreen() {
        // The guard skips provider setup when an earlier test in the same JVM already initialized
        // WorkManager; otherwise InitializationProvider runs the startup initializers.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        Session.init(app)
        val vm = CaptureViewModel(app)
        // Counts onOpenLibrary calls. The first composition in the Idle state already makes one,
        // as the assertion after waitForIdle shows.
        var library = 0
        // Receives the id passed to onOpenMaking. It stays null until the route reacts to the
        // confirmed upload at the end.
        var making: String? = null
        rule.setContent {
            CompositionLocalProvider(LocalToaster provides Toaster()) {
                CaptureRoute(vm, onOpenLibrary = { library++ }, onOpenMaking = { making = it })
            }
        }
        rule.waitForIdle()
        assertEquals(1, library)

        // Recording: finish asks the service for the take to review; the close button discards.
        vm._state.value = CaptureState.Recording(62)
        rule.onNodeWithText(formatElapsed(62)).assertExists()
        // The last clickable node on the recording screen is the finish button; the first one,
        // clicked further down, is close.
        rule.onAllNodes(hasClickAction()).onLast().performClick()
        // shadowOf(app) records started services, so finishing shows up as a startService intent
        // carrying the stop-and-review action rather than as a state change.
        assertEquals("ir.belrivel.notes.ACTION_RECORD_STOP_REVIEW", shadowOf(app).nextStartedService.action)
        rule.onAllNodes(hasClickAction())[0].performClick()
        // Moves the virtual clock 1.5 seconds so the confirmation opened by close is in place
        // before its button is looked up.
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNode(hasText("خروج و حذف ضبط") and hasClickAction()).performClick()
        rule.waitForIdle()
        // Discarding returns the model to Idle, and the route calls onOpenLibrary again, bringing
        // the count to 2.
        assertEquals(CaptureState.Idle, vm.state.value)
        assertEquals(2, library)

        // These middle states are checked only by their heading text; assigning _state directly
        // skips the model's own transitions.
        vm._state.value = CaptureState.Importing(null)
        rule.onNodeWithText("در حال آماده‌سازی فایل…").assertExists()
        vm._state.value = CaptureState.Extracting(0.5f)
        rule.onNodeWithText("در حال جدا کردن صدای ویدیو…").assertExists()
        vm._state.value = CaptureState.UploadReview(File(app.cacheDir, "memo.m4a"))
        rule.onNodeWithText("بازبینی فایل").assertExists()

        // A stored take opens its making-note screen.
        vm.enterReview(TakeStore.newFile(app).apply { writeBytes(ByteArray(16_000)) }, 2)
        rule.onNodeWithText("بازبینی ضبط").assertExists()
        // Moves on to the template step, whose back link is checked next.
        vm.toTemplateStep(null)
        rule.onNodeWithText("برگشت به بازبینی").assertExists()
        vm.confirmUpload(null)
        // The queue write runs off the main thread; the route follows once the model is Idle again.
        repeat(250) { if (making == null) { rule.waitForIdle(); Thread.sleep(20) } }
        // The id handed to onOpenMaking must match the queued item, and single() also fails if
        // more than one item is queued.
        assertEquals(UploadQueue.items.value.single().id, making)
        // Removes the item from the UploadQueue object, which later tests in this JVM share.
        UploadQueue.remove(app, making!!)
    }
}
