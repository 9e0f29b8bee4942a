/*
 * Shows the Chat tab's early-access page: an intro card, a card of example questions, and then
 * either a join button or a joined banner, above the tab bar. Pressing join posts the feature
 * interest on the IO dispatcher and then forces an entitlements refresh. The page's state is
 * recomputed on every composition from the user's early-access list plus two local flags, working
 * and error. Because of this, the page switches to joined once the refreshed data arrives.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.Card
import ir.belrivel.notes.ui.components.InfoBanner
import ir.belrivel.notes.ui.components.PageHeader
import ir.belrivel.notes.ui.components.Tab
import ir.belrivel.notes.ui.components.TabBar
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Chat tab: the early-access page until chat opens; joining records the interest. */
@Composable
fun ChatScreen(
    vm: CaptureViewModel,
    onBack: () -> Unit,
    onTasks: () -> Unit = {},
    onRecord: () -> Unit = {},
    onAccount: () -> Unit = {},
) {
    // Before the user data has loaded, me is null, and its early-access list is treated as empty.
    val me by vm.me.collectAsState()
    val scope = rememberCoroutineScope()
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The same derived state drives the banner, the button's enabled flag and its loading spinner.
    val state = chatEarlyAccessState(me?.earlyAccess.orEmpty(), working, error)
    // The Unit key logs the viewed event once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { PostHogAnalytics.chatEarlyAccessViewed() }

    // Recreated on each composition. It writes the working and error state delegates, which
    // triggers recomposition.
    fun join() {
        // Working is set before the coroutine starts. While the state reads Working, the button is
        // disabled and shows a spinner, which blocks a double tap.
        working = true
        // Clears the previous failure so that a retry does not keep showing the old message.
        error = null
        scope.launch {
            try {
                // The network call runs on the IO dispatcher, off the main thread. If it throws,
                // the joined event below is never sent.
                withContext(Dispatchers.IO) { vm.api.postFeatureInterest(FEATURE_LIBRARY_CHAT) }
                PostHogAnalytics.chatEarlyAccessJoined()
                // /v1/me's early_access now holds the feature, which shows the page as joined.
                vm.refreshEntitlements(force = true).join()
            } catch (_: Exception) {
                // Any exception from the post or the refresh ends up here as the same generic
                // message; the exception itself is discarded.
                error = ChatEarlyAccessCopy.GENERIC_ERROR
            }
            // This sits after the try/catch, so working is reset after both success and failure.
            working = false
        }
    }

    // The header, then a content column that scrolls and takes the leftover height through
    // weight(1f), then the tab bar, which stays pinned at the bottom.
    Column(Modifier.fillMaxSize().background(DirD.bg)) {
        PageHeader(ChatEarlyAccessCopy.TITLE)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(Dimens.gap),
        ) {
            Card {
                // align(CenterHorizontally) centres the circular icon badge within the card's
                // column content.
                Box(
                    Modifier.align(Alignment.CenterHorizontally).size(48.dp).clip(CircleShape)
                        .background(DirD.accentWeak, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { AppIcon(AppIcons.chat, 22.dp, DirD.accent) }
                Text(
                    ChatEarlyAccessCopy.HEADLINE, Modifier.fillMaxWidth().padding(top = 12.dp), color = DirD.ink,
                    textAlign = TextAlign.Center,
                    style = AppType.lg.copy(fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 32.sp),
                )
                Text(
                    ChatEarlyAccessCopy.BODY, Modifier.fillMaxWidth().padding(top = 8.dp), color = DirD.ink2,
                    textAlign = TextAlign.Center,
                    style = AppType.sm.copy(fontWeight = FontWeight.Normal, lineHeight = 28.sp),
                )
            }
            Card {
                Text(
                    ChatEarlyAccessCopy.EXAMPLES_LABEL, Modifier.padding(bottom = 4.dp), color = DirD.ink,
                    style = AppType.sm.copy(fontWeight = FontWeight.SemiBold),
                )
                // Each example string becomes one bubble.
                for (s in ChatEarlyAccessCopy.EXAMPLES) QuestionBubble(s)
            }
            // Once joined, the button is replaced by the banner, so the page offers no second
            // join.
            when (state) {
                ChatEarlyAccessState.Joined -> InfoBanner(ChatEarlyAccessCopy.JOINED, centered = true)
                else -> {
                    // An error adds a banner above the button, and the button stays available for
                    // a retry.
                    if (state is ChatEarlyAccessState.Error) InfoBanner(state.message, isError = true)
                    AppButton(
                        ChatEarlyAccessCopy.JOIN, Modifier.fillMaxWidth(), kind = BtnKind.Primary,
                        enabled = state != ChatEarlyAccessState.Working,
                        loading = state == ChatEarlyAccessState.Working,
                        onClick = { join() },
                    )
                }
            }
        }
        // Chat is marked as the active tab, and the notes tab calls onBack.
        TabBar(active = Tab.Chat, onNotes = onBack, onTasks = onTasks, onRecord = onRecord, onAccount = onAccount)
    }
}

/** One example question, drawn as a chat bubble. */
@Composable
private fun QuestionBubble(text: String) {
    // The bubble has no fillMaxWidth, so it sizes to its text, like a chat message.
    Text(
        text,
        Modifier.background(DirD.accentWeak, Shapes.md).padding(horizontal = 12.dp, vertical = 8.dp),
        color = DirD.ink,
        style = AppType.sm,
    )
}
