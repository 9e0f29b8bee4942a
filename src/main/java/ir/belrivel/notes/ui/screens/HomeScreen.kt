/*
 * Builds a fixed home layout as one vertical column: status bar, header row, a scrollable middle
 * section, then the bottom tab bar. The middle column takes the leftover height, so the tab bar
 * stays at the bottom however many cards are added. Every title, summary and count shown here is
 * written inline rather than loaded from data. The caller supplies only the modifier and an
 * optional record callback, which is passed straight to TabBar.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.Avatar
import ir.belrivel.notes.ui.components.Card
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.components.NoteCard
import ir.belrivel.notes.ui.components.NoteCardStatus
import ir.belrivel.notes.ui.components.SectionHead
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.components.Tab
import ir.belrivel.notes.ui.components.TabBar
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.fa

/** Home screen: header, recent notes and the bottom tab bar. */
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    /** Handed on to the bottom tab bar. */
    onRecord: (() -> Unit)? = null,
) {
    // The caller's modifier comes first in the chain, so padding passed in by a caller sits
    // outside the DirD.bg background.
    Column(
        modifier = modifier.fillMaxSize().background(DirD.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StatusBar()
        // SpaceBetween pushes the title to one edge and the chip and avatar group to the other.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Dimens.pad, end = Dimens.pad, top = 4.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("آواژه", color = DirD.ink, style = AppType.appTitle)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The minute count is a fixed literal and does not reflect any recorded notes.
                Chip(text = "${fa(23)} دقیقه", icon = AppIcons.clock)
                Avatar()
            }
        }
        // weight(1f) gives this column a bounded height, which verticalScroll needs in order to
        // scroll. Padding placed after the scroll modifier sits inside the scrolled content, so it
        // scrolls along with the cards.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(Dimens.gap),
            horizontalAlignment = Alignment.Start,
        ) {
            Card {}
            SectionHead("یادداشت‌های اخیر", "همه")
            NoteCard(
                title = "جلسه‌ی تیم محصول",
                tag = "جلسه",
                summary = "جمع‌بندی اولویت‌های سه‌ماهه و تقسیم کارها میان اعضای تیم.",
                duration = fa("02:14"),
                date = "۲ خرداد",
                status = NoteCardStatus.Ready,
            )
            NoteCard(
                title = "ایده‌های پادکست",
                tag = "ایده",
                summary = "چند موضوع برای قسمت‌های بعدی و فهرست مهمان‌های احتمالی.",
                duration = fa("04:38"),
                date = "۱ خرداد",
                status = NoteCardStatus.Ready,
            )
            NoteCard(
                title = "کلاس اقتصاد کلان",
                tag = "کلاس",
                summary = "نکات فصل سوم درباره‌ی عرضه و تقاضا و چند مثال کاربردی.",
                duration = fa("38:12"),
                date = "دیروز",
                status = NoteCardStatus.Ready,
            )
            // This adds 4dp below the last card, on top of the Dimens.gap spacing, so the final
            // card does not end flush with the scroll edge.
            Box(modifier = Modifier.padding(bottom = 4.dp))
        }
        // Tab.Notes selects the tab for this screen. onRecord is null unless the caller provides
        // it.
        TabBar(Tab.Notes, onRecord = onRecord)
    }
}

/** Preview of the home screen in the app theme. */
@Composable
private fun HomeScreenPreview() {
    // No onRecord is passed here, so the tab bar receives null.
    AvajeTheme { HomeScreen() }
}
