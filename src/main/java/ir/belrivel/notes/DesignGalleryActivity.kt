package ir.belrivel.notes

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Design gallery: shows the app's screens as pages of a horizontal pager. */
class DesignGalleryActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { ScreenPager() }
    }
}

@Composable
private fun ScreenPager() {
    // Each lambda is one page, 17 in all; the pager count comes from pages.size, so adding or
    // removing an entry changes the page count.
    val pages = listOf<@Composable () -> Unit>(
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
    )
    HorizontalPager(
        state = rememberPagerState { pages.size },
        modifier = Modifier.fillMaxSize()
    ) { page -> pages[page]() }
}
