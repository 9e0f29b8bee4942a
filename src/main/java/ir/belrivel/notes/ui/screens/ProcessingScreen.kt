/*
 * Draws a notes-list screen in which one note is still being processed. The outer column stacks
 * the status bar, a title row with the avatar, a weighted scrolling body and the tab bar, so the
 * header and tab bar stay fixed and only the middle scrolls. Callers set the in-progress card's
 * title and progress fraction, and choose whether two hard-coded sample note cards appear below
 * it. Tab taps go to TabBar unchanged, and the only state held here is the remembered scroll
 * position.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.components.Avatar
import ir.belrivel.notes.ui.components.NoteCard
import ir.belrivel.notes.ui.components.NoteCardStatus
import ir.belrivel.notes.ui.components.PillKind
import ir.belrivel.notes.ui.components.ProgressBar
import ir.belrivel.notes.ui.components.SearchField
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.components.StatusPill
import ir.belrivel.notes.ui.components.Tab
import ir.belrivel.notes.ui.components.TabBar
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa

/** Notes while one is running: accent-bordered "in progress" card + notes below. */
@Composable
fun ProcessingScreen(
    modifier: Modifier = Modifier,
    title: String = "یادداشت جدید",
    progress: Float = 0.58f,
    showNotes: Boolean = true,
    onTabClick: (() -> Unit)? = null,
) {
    Column(modifier.fillMaxSize().background(DirD.bg), verticalArrangement = Arrangement.Top) {
        StatusBar()
        Row(
            Modifier.fillMaxWidth().padding(start = Dimens.pad, top = 4.dp, end = Dimens.pad, bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("یادداشت‌ها", color = DirD.ink, style = AppType.appTitle)
            Avatar()
        }

        // weight(1f) gives this column only the height left after the status bar, header row and
        // tab bar, which keeps TabBar on screen however long the content grows. Padding comes
        // after verticalScroll, so it scrolls along with the content.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(Dimens.gap),
        ) {
            SearchField("جستجو در یادداشت‌ها…")

            // Accent-bordered in-progress processing card.
            Column(
                Modifier.fillMaxWidth()
                    .clip(Shapes.card)
                    .background(DirD.surface, Shapes.card)
                    .border(1.dp, DirD.aline, Shapes.card)
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // maxLines = 1 keeps a long title from wrapping onto extra lines.
                    Text(title, color = DirD.ink, style = AppType.noteTitle, maxLines = 1)
                    // The pill label and PillKind.Run are fixed and do not depend on progress, so
                    // even at 1f the card still shows the running state.
                    StatusPill("آماده‌سازی", PillKind.Run)
                }
                // progress reaches ProgressBar without clamping, so any handling of values outside
                // 0..1 belongs to ProgressBar. With the default it receives 0.58f.
                ProgressBar(progress)
                // copy keeps every attribute of AppType.sm and changes only the font size, to
                // 12.5sp.
                Text("در حال آماده‌سازی یادداشت. خلاصه و کارها به‌زودی آماده می‌شوند",
                    color = DirD.ink2, style = AppType.sm.copy(fontSize = 12.5.sp))
            }

            // With showNotes false, only the search field and the processing card remain, and the
            // weighted column still fills the space above the tab bar.
            if (showNotes) {
                // These cards use fixed sample data. Durations go through fa, while dates are
                // written as ready-made literals.
                NoteCard(
                    "مصاحبه با سارا", "مصاحبه",
                    summary = "گفت‌وگو درباره‌ی تجربه‌ی کاربری و بازخوردهای نسخه‌ی آزمایشی.",
                    duration = fa("12:03"), date = "۲ خرداد", status = NoteCardStatus.Ready,
                )
                NoteCard(
                    "خرید هفتگی", "فهرست",
                    summary = "فهرست خرید و چند یادآوری برای آخر هفته.",
                    duration = fa("00:52"), date = "۱ خرداد", status = NoteCardStatus.Ready,
                )
            }
        }

        // A null onTabClick is passed on as is, so what happens on a tap without a handler is
        // decided by TabBar.
        TabBar(active = Tab.Notes, onTabClick = onTabClick)
    }
}

// =============================================================================
// Previews
// =============================================================================

/** Processing mode: in-progress card with a notes list below. */
@Preview(name = "Processing", widthDp = 360, heightDp = 800, showBackground = true)
@Composable
private fun ProcessingScreenPreview() {
    // showNotes = true is the same as the default, so this preview shows the screen with every
    // default argument.
    AvajeTheme { ProcessingScreen(showNotes = true) }
}
