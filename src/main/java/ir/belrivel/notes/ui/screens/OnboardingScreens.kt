/*
 * Three onboarding screens are built here as stateless Compose functions that share one vertical
 * layout: a status bar, a middle block weighted to take the leftover height, bottom controls, and
 * a home indicator. Only OnbWelcomeScreen takes a callback, onGo, which it hands to its primary
 * button, so the caller decides where that tap leads. OnbSampleScreen draws a fixed demo note,
 * with a player, a summary and two task rows built by ChecklistItemRow. OnbMinutesScreen shows the
 * free-minutes offer and a short tip card, and the preview renders all three screens inside
 * AvajeTheme.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.components.ActionBar
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppBar
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.AudioPlayer
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.components.Dots
import ir.belrivel.notes.ui.components.HdrBtn
import ir.belrivel.notes.ui.components.HeroMark
import ir.belrivel.notes.ui.components.HomeIndicator
import ir.belrivel.notes.ui.components.KeyPoint
import ir.belrivel.notes.ui.components.Section
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.components.TaskCheckbox
import ir.belrivel.notes.ui.components.dashedBorder
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa

// --- ۱) پذیرایی ----------------------------------------------------------
@Composable
fun OnbWelcomeScreen(modifier: Modifier = Modifier, onGo: () -> Unit = {}) {
    // The outer Column fills the screen, so the weighted child below gets whatever height the
    // status bar, buttons and home indicator do not use.
    Column(modifier.fillMaxSize().background(DirD.bg)) {
        StatusBar()
        // The weight of 1f plus spacedBy with CenterVertically keeps the logo and text together
        // with 22dp gaps and centres them in the free space, which pushes the button block to the
        // bottom edge.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 26.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HeroMark()
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // The subtitle's widthIn(max = 280.dp) caps its line length, so on wide screens
                // the centred text wraps instead of stretching across the display.
                Text("آوایه", color = DirD.ink, style = AppType.xl)
                Text(
                    "صدای جلسه، کلاس یا فکرهایت را به یادداشت مرتب، خلاصه و فهرست کارها تبدیل کن.",
                    color = DirD.ink2,
                    style = AppType.body,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.widthIn(max = 280.dp),
                )
            }
        }
        // This block has no weight, so it takes only its own height; its 10dp bottom padding keeps
        // the last item clear of the HomeIndicator drawn after it.
        Column(
            Modifier.fillMaxWidth().padding(start = Dimens.pad, end = Dimens.pad, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The primary button is the only control that calls onGo; the default empty lambda
            // lets previews call this screen with no arguments.
            AppButton("یک نمونه‌ی آماده را ببین", Modifier.fillMaxWidth(), kind = BtnKind.Primary, large = true, onClick = onGo)
            AppButton("ورود / ثبت‌نام", Modifier.fillMaxWidth(), kind = BtnKind.Ghost, large = true)
            Dots(0)
        }
        HomeIndicator()
    }
}

// --- ۲) نمونه ------------------------------------------------------------
@Composable
fun OnbSampleScreen(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize().background(DirD.bg)) {
        StatusBar()
        // The empty title lambda leaves the bar's middle blank, so only the leading header button
        // and the trailing label show.
        AppBar(title = {},
            leading = { HdrBtn(AppIcons.chevronD) },
            trailing = { Text("نمونه", color = DirD.ink2, style = AppType.sm) },
        )
        // Unlike the other two screens, this middle Column scrolls vertically, so the summary and
        // tasks stay reachable on short screens while ActionBar stays pinned below it.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(Dimens.gap),
        ) {
            Text("جلسه‌ی برنامه‌ریزی هفتگی", color = DirD.ink, style = AppType.lg)
            AudioPlayer(fa("03:21"))
            Section("خلاصه") {
                // The style copy forces right-to-left direction on the summary paragraph, so its
                // mixed Persian text, digits and English-free punctuation lay out RTL whatever the
                // surrounding direction resolves to.
                Text(
                    "در این نشست تقسیم‌کار تولید، زمان‌بندی پلی‌استیشن، انتخاب حدیث روز جهانی رادیو و فهرست خرید عروسی بررسی شد. جلسه‌ی بعد دوشنبه ۱۶:۳۰ برگزار می‌شود.",
                    color = DirD.ink2,
                    style = AppType.sm.copy(textDirection = TextDirection.Rtl),
                )
            }
            // The two rows show both states of ChecklistItemRow: the first is done with no chip,
            // and the second is open and has a document chip because it passes both showDocChip =
            // true and a docName.
            Section("کارها") {
                ChecklistItemRow("حدیث مناسب روز جهانی رادیو را پیدا کنم", done = true, showDocChip = false)
                ChecklistItemRow("بودجه و فهرست خرید عروسی را بفرستم", done = false, showDocChip = true, docName = "خرید عروسی.pdf")
            }
        }
        ActionBar { }
    }
}

// --- ۳) دقیقه‌ی رایگان ---------------------------------------------------
@Composable
fun OnbMinutesScreen(modifier: Modifier = Modifier) {
    Column(modifier.fillMaxSize().background(DirD.bg)) {
        StatusBar()
        // Same centred, weighted pattern as the welcome screen, with 18dp gaps between the counter
        // group and the tip card.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = 26.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(fa("10"), color = DirD.accent, style = AppType.heroNum)
                Text("دقیقه‌ی رایگان", color = DirD.ink, style = AppType.lg)
                Text("هدیه‌ی شروع، پس از ثبت‌نام", color = DirD.ink2, style = AppType.sm)
            }
            // The order of the modifiers matters here: clip and background use Shapes.lg first,
            // the dashed border is drawn over that rounded surface, and padding comes last so it
            // insets only the text inside.
            Column(
                Modifier.fillMaxWidth()
                    .clip(Shapes.lg)
                    .background(DirD.surface, Shapes.lg)
                    .dashedBorder(DirD.line, 30.dp)
                    .padding(Dimens.pad),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("برای بهترین نتیجه", color = DirD.ink, style = AppType.md)
                KeyPoint("در محیط آرام صحبت کن")
                KeyPoint("نزدیک میکروفون باش")
                KeyPoint("روان و با مکث کوتاه صحبت کن")
            }
        }
        Column(
            Modifier.fillMaxWidth().padding(start = Dimens.pad, end = Dimens.pad, bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AppButton("ضبط اولین یادداشت", Modifier.fillMaxWidth(), kind = BtnKind.Primary, icon = AppIcons.mic, large = true)
            Dots(2)
        }
        HomeIndicator()
    }
}

/**
 * A task line of the sample note: checkbox, [text] (struck through when [done]) and, when
 * [showDocChip], a chip naming the document [docName] it refers to.
 */
@Composable
internal fun ChecklistItemRow(text: String, done: Boolean = false, showDocChip: Boolean = false, docName: String? = null) {
    // Alignment.Top keeps the checkbox level with the first line when the task text wraps onto
    // several lines or a chip is added below it.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 1dp top padding nudges the 18dp checkbox down to sit against the first text line
        // rather than the row's top edge.
        TaskCheckbox(done, 18.dp, null, Modifier.padding(top = 1.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The done flag switches both the colour and the text style, from ink with
            // AppType.task to ink3 with AppType.taskDone, so finished tasks look muted.
            Text(text, color = if (done) DirD.ink3 else DirD.ink, style = if (done) AppType.taskDone else AppType.task)
            // The chip needs both conditions: with showDocChip = true but docName = null, nothing
            // is drawn, and a docName given with showDocChip = false is ignored.
            if (showDocChip && docName != null) Chip(docName, icon = AppIcons.note, iconSize = 12.dp, fontSize = 11.sp)
        }
    }
}

/**
 * The preview is set to a 360 by 800 dp canvas and calls each screen with its default arguments,
 * so onGo does nothing here.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 800)
@Composable private fun OnboardingPreview() {
    AvajeTheme { OnbWelcomeScreen(); Divider(); OnbSampleScreen(); Divider(); OnbMinutesScreen() }
}
