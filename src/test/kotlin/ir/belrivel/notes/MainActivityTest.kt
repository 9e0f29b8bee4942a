package ir.belrivel.notes

import android.Manifest
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.data.NotesRepository
import ir.belrivel.notes.data.OnboardingStore
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.recording.RecordingService
import ir.belrivel.notes.recording.RecordingSession
import ir.belrivel.notes.stubs.StandInFirebase
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.capture.CaptureState
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.freshWidgetStore
import ir.belrivel.notes.ui.networkUp
import ir.belrivel.notes.ui.signInAtStandIn
import ir.belrivel.notes.ui.waitFor
import ir.belrivel.notes.util.formatMinutes
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The program from its entry points: MainActivity as the launcher, its intents, the design gallery. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun up() {
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        StandInServer.processingMs = 0
        StandInServer.start()
        StandInFirebase.init(app)
        NotesRepository.setAll(emptyList())
    }

    @After
    fun down() = StandInServer.stop()

    private fun shows(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** An onboarded user signed in at the stand-in. */
    private fun signedIn(phone: String) {
        Session.init(app)
        OnboardingStore(app).markOnboarded()
        signInAtStandIn(phone)
    }

    /** The last intent started for the recording service (other libraries' services start too). */
    private fun nextRecordingIntent() =
        generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == RecordingService::class.java.name }

    private fun launch(intent: Intent) = ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))

    @Test
    fun newUserGoesFromOnboardingThroughSignInAndARecordingToTheReadyNote() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        freshWidgetStore()
        networkUp(app)
        val scenario = launch(Intent(Intent.ACTION_MAIN))
        compose.onNodeWithText("شروع").performClick()
        compose.onNodeWithText("جلسه‌ی کاری").performScrollTo().performClick()
        compose.onNodeWithText("ادامه").performClick()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("PM")
        compose.onNodeWithText("ادامه").performClick()
        compose.onNodeWithText("شروع کنیم").performClick()
        compose.onNodeWithText("لینکدین").performScrollTo().performClick()
        compose.onNodeWithText("ادامه").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("09120000071")
        compose.onNodeWithText("دریافت کد پیامکی").performClick()
        shows("کد پیامک‌شده رو وارد کن")
        compose.onNode(hasSetTextAction()).performTextInput(StandInServer.stub("/stub/otp?phone=09120000071").getString("code"))

        // The library's record button starts the service; Robolectric hands its intents over here.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("گفتگو")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("ضبط").performClick()
        val service = Robolectric.buildService(RecordingService::class.java, nextRecordingIntent()).create().startCommand(0, 1)
        var vm: CaptureViewModel? = null
        scenario.onActivity { vm = it.captureViewModel }
        // The take's clock runs on the main looper: advance it by two seconds.
        repeat(200) { if (((vm!!.state.value as CaptureState.Recording).seconds) < 2) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) } }
        // The host's MediaRecorder writes no audio: the test fills the take as the microphone would.
        File(RecordingSession.takePath!!).writeBytes(ByteArray(32_000))
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        service.withIntent(nextRecordingIntent()).startCommand(0, 2)
        shows("بازبینی ضبط")
        compose.onNodeWithText("ساخت یادداشت").performClick()
        compose.onNodeWithText("تأیید و ساخت یادداشت").performClick()
        // Before the first note's notification, the app asks for the permission once.
        shows("بعدا")
        compose.onNodeWithText("بعدا").performClick()
        // The worker uploads the take, the stand-in transcribes it, and the note opens.
        waitFor(30_000) { ApiClient().listNotes().any { it.status == NoteStatus.Ready } }
        shows(ApiClient().listNotes().single().title)
        shows(ApiClient().getNote(ApiClient().listNotes().single().id).summary)
    }

    @Test
    fun signsInOnTheLoginScreenAgainAfterSigningOut() {
        OnboardingStore(app).markOnboarded()
        launch(Intent(Intent.ACTION_MAIN))
        val signIn = {
            shows("دریافت کد پیامکی")
            compose.onNode(hasSetTextAction()).performTextInput("09120000077")
            compose.onNodeWithText("دریافت کد پیامکی").performClick()
            shows("کد پیامک‌شده رو وارد کن")
            compose.onNode(hasSetTextAction()).performTextInput(StandInServer.stub("/stub/otp?phone=09120000077").getString("code"))
            shows("گفتگو")
        }
        signIn()
        compose.onNodeWithText("حساب").performClick()
        shows("خروج از حساب")
        compose.onNodeWithText("خروج از حساب").performScrollTo().performClick()
        compose.onNodeWithText("بله، خارج می‌شوم").performClick()
        signIn()
    }

    @Test
    fun paymentDeepLinkShowsTheResultWithTheBalance() {
        signedIn("09120000072")
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("avaje://payment?status=success&ref_id=r1")))
        shows("پرداخت موفق بود")
        shows(formatMinutes(ApiClient().me().entitlements!!.remaining))
        compose.onNodeWithText("بازگشت به حساب کاربری").performClick()
        shows("پیام‌ها")
    }

    @Test
    fun paymentResultsReturnClosesThePaywallLeftOpen() {
        signedIn("09120000076")
        val scenario = launch(Intent(MainActivity.ACTION_OPEN_ACCOUNT))
        shows("ارتقای پلن")
        compose.onNodeWithText("ارتقای پلن").performScrollTo().performClick()
        shows("خرید ساعت")
        // The browser hands the payment back to the running activity (singleTop).
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("avaje://payment?status=success&ref_id=r2"))
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, back) }
        shows("بازگشت به حساب کاربری")
        compose.onNodeWithText("بازگشت به حساب کاربری").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("خرید ساعت")).fetchSemanticsNodes().isEmpty() }
        shows("ارتقای پلن")
    }

    @Test
    fun openNoteIntentOpensTheNote() {
        signedIn("09120000073")
        val id = ApiClient().createTranscription(File(app.cacheDir, "standup.m4a").apply { writeBytes(ByteArray(32_000)) }, "req-1").noteId!!
        launch(Intent(MainActivity.ACTION_OPEN_NOTE).putExtra(MainActivity.EXTRA_OPEN_NOTE_ID, id))
        shows(ApiClient().getNote(id).summary)
    }

    @Test
    fun reviewRecordingIntentStopsTheWidgetsTakeAndReviewsIt() {
        signedIn("09120000075")
        freshWidgetStore()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Robolectric.buildService(RecordingService::class.java, RecordingService.startIntent(app)).create().startCommand(0, 1)
        File(RecordingSession.takePath!!).writeBytes(ByteArray(32_000))
        launch(Intent(MainActivity.ACTION_REVIEW_RECORDING))
        shows("بازبینی ضبط")
    }

    @Test
    fun openAccountIntentOpensTheAccountTab() {
        signedIn("09120000074")
        launch(Intent(MainActivity.ACTION_OPEN_ACCOUNT))
        shows("پیام‌ها")
    }

    @Test
    fun accountTabShowsTheMinutesLeftAfterAnUpload() {
        signedIn("09120000076")
        val scenario = launch(Intent(Intent.ACTION_MAIN))
        var vm: CaptureViewModel? = null
        scenario.onActivity { vm = it.captureViewModel }
        waitFor { vm!!.me.value != null }
        ApiClient().createTranscription(File(app.cacheDir, "standup.m4a").apply { writeBytes(ByteArray(32_000)) }, "req-1")
        compose.onNodeWithText("حساب").performClick()
        shows(formatMinutes(ApiClient().me().entitlements!!.remaining))
    }

    @Test
    fun galleryShowsTheDesignScreensAsPages() {
        ActivityScenario.launch(DesignGalleryActivity::class.java)
        shows("یادداشت‌های اخیر")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(16)
        shows("بسته‌ی پرو فعال شد")
    }
}
