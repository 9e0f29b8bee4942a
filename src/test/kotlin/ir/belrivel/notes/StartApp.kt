package ir.belrivel.notes

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import ir.belrivel.notes.data.OnboardingStore
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.stubs.StandInFirebase
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.signInAtStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): the stand-in backend on loopback, then AvajeApplication and MainActivity
 * under Robolectric. It prints the texts of the first screen and writes its picture to target/start.png.
 * With -Dstart.intent=<uri or action> the app starts signed in (at the stand-in) from that intent; an
 * OPEN_NOTE intent gets a note the stand-in makes. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app: Application = ApplicationProvider.getApplicationContext()
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        StandInServer.start()
        StandInFirebase.init(app)
        val named = System.getProperty("start.intent").orEmpty()
        val intent = when {
            named.isEmpty() -> Intent(Intent.ACTION_MAIN)
            ":" in named -> Intent(Intent.ACTION_VIEW, Uri.parse(named))
            else -> Intent(named)
        }
        if (named.isNotEmpty()) {
            Session.init(app)
            OnboardingStore(app).markOnboarded()
            signInAtStandIn("09120000001")
        }
        if (named == MainActivity.ACTION_OPEN_NOTE) {
            val take = File(app.cacheDir, "meeting.m4a").apply { writeBytes(ByteArray(32_000)) }
            intent.putExtra(MainActivity.EXTRA_OPEN_NOTE_ID, ApiClient().createTranscription(take, "start").noteId)
        }
        val scenario = ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))
        Thread.sleep(1_000)
        compose.waitForIdle()
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.flatMap { node -> (node.config.getOrElse(SemanticsProperties.Text) { emptyList() }).map { it.text } }
        println("first screen:\n" + texts.joinToString("\n") { "  $it" })
        val png = File("target/start.png")
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("picture: " + png.absolutePath)
        StandInServer.stop()
    }
}
