/*
 * Runs ApkUpdater end to end against StandInServer. An offer is built from the stubbed app-version
 * response, start or retry downloads it, and settled polls the state until it leaves Idle and
 * Downloading. The first test walks through a refused hash, then a good download that waits for
 * install permission. It grants that permission through Robolectric's package manager shadow and
 * onResume, then checks the install intent and the sweep of the updates cache. ApkUpdater keeps
 * one instance per process, so up clears it before each test.
 */
package ir.belrivel.notes.update

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import ir.belrivel.notes.BuildConfig
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.stubs.StandInServer
import ir.belrivel.notes.ui.update.UpdateInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

/** The direct build's self-update, downloading from the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApkUpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** One updater per process: drop the one an earlier test's application made. */
    @Before
    fun up() = ApkUpdater::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    @After
    fun down() = StandInServer.stop()

    /** The offer as UpdateGate builds it from /v1/app/version. */
    private fun offer(sha256: String, apkUrl: String = BuildConfig.BASE_URL + "downloads/avaje-48.apk"): UpdateInfo {
        // latest_build 48 matches the file name in apkUrl and the cache path checked later.
        StandInServer.stub("/stub/app-version", JSONObject().put("update", "soft").put("latest_build", 48)
            .put("apk_url", apkUrl).put("apk_sha256", sha256))
        // The stub is parsed through ApiClient.appVersion, as the app would parse it.
        val v = ApiClient().appVersion()
        return UpdateInfo(v.latestVersion, v.latestBuild, v.message, v.apkUrl, v.apkSha256)
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s. Returns the first state that is neither Idle nor
     * Downloading, or the current state when time runs out.
     */
    private fun settled(updater: ApkUpdater): ApkUpdater.State {
        repeat(100) {
            val s = updater.state.value
            if (s !is ApkUpdater.State.Idle && s !is ApkUpdater.State.Downloading) return s
            Thread.sleep(50)
        }
        return updater.state.value
    }

    @Test
    fun downloadsTheOfferedApkRefusesAWrongHashAndInstallsARightOne() {
        StandInServer.start()
        val updater = ApkUpdater.get(app)!!
        updater.start(offer("0".repeat(64)))
        assertEquals(ApkUpdater.State.Failed(ApkUpdater.FailKind.HashMismatch), settled(updater))
        val apk = File(app.cacheDir, "updates/avaje-48.apk")
        // A refused download leaves no file at the target path.
        assertTrue(!apk.exists())

        // The lowercase hex SHA-256 of the bytes expected for build 48, two digits per byte.
        val sha = MessageDigest.getInstance("SHA-256").digest("stand-in apk, build 48".toByteArray())
            .joinToString("") { "%02x".format(it) }
        // With a matching hash, the download succeeds but stops at AwaitingPermission, because
        // install permission has not been granted yet.
        updater.retry(offer(sha))
        assertEquals(ApkUpdater.State.AwaitingPermission, settled(updater))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // onResume re-checks the permission that was just granted on the shadow package manager.
        // The immediate read shows the state moves to ReadyToInstall without waiting.
        updater.onResume(Robolectric.buildActivity(ComponentActivity::class.java).get())
        assertEquals(ApkUpdater.State.ReadyToInstall, updater.state.value)
        updater.install(app)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The APK is handed over as a content URI under the updates authority, not as a file path.
        assertEquals("content://ir.belrivel.notes.updates/updates/avaje-48.apk", install.data.toString())
        // Build 48 is newer than the installed one: the sweep keeps it, and drops what isn't ours.
        File(app.cacheDir, "updates/other.apk").writeText("x")
        updater.sweep()
        assertEquals(listOf("avaje-48.apk"), File(app.cacheDir, "updates").list()!!.toList())
    }

    @Test
    fun anApkAddressThatIsNoHttpAddressFailsAsANetworkError() {
        StandInServer.start()
        val updater = ApkUpdater.get(app)!!
        // A URL with no scheme ends in a Network failure.
        updater.start(offer("0".repeat(64), apkUrl = "downloads/avaje-48.apk"))
        assertEquals(ApkUpdater.State.Failed(ApkUpdater.FailKind.Network), settled(updater))
    }
}
