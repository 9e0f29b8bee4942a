/*
 * Shows the app's screens for visual checking as swipeable full-screen pages of a horizontal
 * pager, all inside the app theme. Some pages repeat a screen with a flag changed, to show its
 * alternate state.
 */
package ir.belrivel.notes

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ir.belrivel.notes.ui.screens.DetailEditScreen
import ir.belrivel.notes.ui.screens.DetailMenuScreen
import ir.belrivel.notes.ui.screens.FailedScreen
import ir.belrivel.notes.ui.screens.HomeScreen
import ir.belrivel.notes.ui.screens.LibraryScreen
import ir.belrivel.notes.ui.screens.OfflineScreen
import ir.belrivel.notes.ui.screens.OnbMinutesScreen
import ir.belrivel.notes.ui.screens.OnbSampleScreen
import ir.belrivel.notes.ui.screens.ProcessingScreen
import ir.belrivel.notes.ui.screens.RecordingScreen
import ir.belrivel.notes.ui.screens.TasksScreen
import ir.belrivel.notes.ui.screens.paywallScreenPreview
import ir.belrivel.notes.ui.screens.purchaseSuccessPreview
import ir.belrivel.notes.ui.screens.recordingScreenPreview
import ir.belrivel.notes.ui.screens.welcomeScreenPreview
import ir.belrivel.notes.ui.theme.AvajeTheme

/** Design gallery: shows the app's screens as pages of a horizontal pager. */
class DesignGalleryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Wrapping the pager in AvajeTheme applies the app theme to every page.
        setContent { AvajeTheme { ScreenPager() } }
    }
}

@Composable
private fun ScreenPager() {
    // List order is page order. The preview values are passed as they are because they already
    // have the composable function type. The other entries are lambdas that choose parameters,
    // such as FailedScreen with and without notes.
    val pages = listOf<@Composable () -> Unit>(
        { HomeScreen() },
        { LibraryScreen() },
        { TasksScreen() },
        { OfflineScreen() },
        { FailedScreen() },
        { FailedScreen(withNotes = false) },
        { ProcessingScreen() },
        { ProcessingScreen(showNotes = false) },
        recordingScreenPreview,
        { RecordingScreen(paused = true) },
        { DetailEditScreen() },
        { DetailMenuScreen() },
        welcomeScreenPreview,
        { OnbSampleScreen() },
        { OnbMinutesScreen() },
        paywallScreenPreview,
        purchaseSuccessPreview,
    )
    HorizontalPager(
        state = rememberPagerState { pages.size },
        modifier = Modifier.fillMaxSize()
    ) { page -> pages[page]() }
}
