/*
 * Renders two fixed status variants of the notes list in Jetpack Compose: one for a lost
 * connection and one for a note whose preparation failed. Both screens share one skeleton: a
 * status bar, an app bar, a weighted scrolling middle column and a tab bar that receives onRecord.
 * In the middle column, the private NoteShell card and its NoteShellTop header show the special
 * note, with CachedPill or FailBadge as the badge, and sample NoteCard entries follow.
 * FailedScreen's parameters choose the message text, the refund chip, whether sample notes appear
 * and the retry callback.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.ui.components.AppBar
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.components.NoteCard
import ir.belrivel.notes.ui.components.SearchField
import ir.belrivel.notes.ui.components.Strip
import ir.belrivel.notes.ui.components.StripKind
import ir.belrivel.notes.ui.components.Tab
import ir.belrivel.notes.ui.components.TabBar
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.components.softShadow
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa

/** Offline: notes screen with a dashed strip above the notes. */
@Composable
fun OfflineScreen(modifier: Modifier = Modifier, onRecord: (() -> Unit)? = null) {
    // fillMaxSize plus the bg color makes the screen cover the whole preview or host area, and the
    // children stack top to bottom.
    Column(modifier = modifier.fillMaxSize().background(DirD.bg)) {
        StatusBar()
        AppBar(
            title = { Text("یادداشت‌ها", color = DirD.ink, style = AppType.noteTitle) },
            trailing = { Text("بدون اتصال", color = DirD.ink2, style = AppType.snippet) },
        )
        // weight(1f) gives this column all the height left between the app bar and TabBar, so only
        // the middle part scrolls and both bars stay fixed.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Strip(kind = StripKind.Dash) {
                Text("اتصال برقرار نیست؛ یادداشت‌های ذخیره‌شده نمایش داده می‌شوند.", color = DirD.ink2, style = AppType.snippet)
            }
            // The cached note uses the default line color for its border, whereas the failed note
            // in FailedScreen passes DirD.fail.
            NoteShell {
                NoteShellTop("یادداشت جدید") { CachedPill() }
                Text("گفت‌وگو با فایل‌های صوتی بدون اتصال آماده است. رونوشت و خلاصه‌سازی بعد از اتصال انجام می‌شود.", color = DirD.ink2, style = AppType.snippet)
            }
            NoteCard("جلسه‌ی تیم محصول", "جلسه", summary = "جمع‌بندی اولویت‌های سه‌ماهه و تقسیم کارها.", duration = fa("02:14"), date = "۲ خرداد")
            NoteCard("ایده‌های پادکست", "ایده", summary = "چند موضوع برای قسمت‌های بعدی.", duration = fa("04:38"), date = "۱ خرداد")
        }
        // onRecord is passed through unchanged, so a null here reaches TabBar as null.
        TabBar(Tab.Notes, onRecord = onRecord)
    }
}

/** Failed: search first, then the failed note with refund chip and retry, notes below. */
@Composable
fun FailedScreen(
    modifier: Modifier = Modifier,
    message: String = "آماده‌سازی یادداشت انجام نشد. دقیقه‌های رزرشده به سهم شما بازگردانده شد.",
    refundMinutes: Int? = 12,
    withNotes: Boolean = true,
    onRetry: (() -> Unit)? = null,
    onRecord: (() -> Unit)? = null,
) {
    Column(modifier = modifier.fillMaxSize().background(DirD.bg)) {
        StatusBar()
        AppBar(
            title = { Text("یادداشت‌ها", color = DirD.ink, style = AppType.noteTitle) },
            trailing = { AppIcon(AppIcons.retry, 20.dp, DirD.ink) },
        )
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The search field comes first in the failed layout, above the failed note, unlike the
            // offline layout, which starts with the strip.
            SearchField("جستجو در یادداشت‌ها…")
            NoteShell(lineColor = DirD.fail) {
                NoteShellTop("یادداشت جدید") { FailBadge() }
                Text(message, color = DirD.ink2, style = AppType.snippet)
                Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // When refundMinutes is null, an empty Spacer takes the first slot so that
                    // SpaceBetween still pushes the retry button to the far edge. With 12, the
                    // chip text starts with fa(12).
                    if (refundMinutes != null) Chip(text = "${fa(refundMinutes)} دقیقه بازگردانده شد", kind = ChipKind.Ok, icon = AppIcons.check, iconSize = 12.dp, fontSize = 11.sp)
                    else Spacer(Modifier)
                    SmallGhostButton("تلاش دوباره", AppIcons.retry, onRetry)
                }
            }
            // With withNotes false, the failed card is the only item in the scrolling column.
            if (withNotes) {
                NoteCard("مصاحبه با سارا", "مصاحبه", summary = "گفت‌وگو درباره‌ی تجربه‌ی کاربری.", duration = fa("12:03"), date = "۲ خرداد")
                NoteCard("خرید هفتگی", "فهرست", summary = "فهرست خرید و چند یادآوری.", duration = fa("00:52"), date = "۱ خرداد")
            }
        }
        TabBar(Tab.Notes, onRecord = onRecord)
    }
}

/* ---- local helpers ---- */

@Composable
private fun NoteShell(lineColor: Color = DirD.line, content: @Composable ColumnScope.() -> Unit) {
    // softShadow comes before clip in the chain, so whatever it draws is not cut to the rounded
    // shape. The background and border come after clip and use the same Shapes.md outline. The
    // 14.dp padding is applied last, so it sits inside the border.
    Column(
        modifier = Modifier.fillMaxWidth().softShadow(6.dp, Shapes.md).clip(Shapes.md)
            .background(DirD.surface, Shapes.md).border(1.dp, lineColor, Shapes.md).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) { content() }
}

/**
 * Header row of a note card: the title sits at the start, the badge slot at the far end, and both
 * are centered vertically.
 */
@Composable
private fun NoteShellTop(title: String, badge: @Composable () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = DirD.ink, style = AppType.noteTitle)
        badge()
    }
}

/** Pill of a note kept on the device while offline. */
@Composable
private fun CachedPill() {
    // Uses Chip's default kind, whereas FailBadge passes ChipKind.Fail. The icon and font sizes
    // match FailBadge so both badges line up at the same height.
    Chip(text = "ذخیره در دستگاه", icon = AppIcons.keep, iconSize = 12.dp, fontSize = 11.sp)
}

/** Red badge of a note whose preparation failed. */
@Composable
private fun FailBadge() {
    Chip(text = "ناموفق", kind = ChipKind.Fail, icon = AppIcons.alertCircle, iconSize = 12.dp, fontSize = 11.sp)
}

/**
 * Outlined pill button. When onClick is null it gets no click handling at all, which is what
 * FailedScreen gets if onRetry is omitted.
 */
@Composable
private fun SmallGhostButton(text: String, icon: ImageVector, onClick: (() -> Unit)? = null) {
    // clip comes before clickable so the press indication stays inside the pill. The padding comes
    // last, so the whole bordered area responds to taps.
    Row(
        modifier = Modifier.clip(Shapes.pill).then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .border(1.5.dp, DirD.line, Shapes.pill).padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(icon, 14.dp, DirD.ink)
        // copy keeps the rest of AppType.button and overrides only the size and weight.
        Text(text, color = DirD.ink, style = AppType.button.copy(fontSize = 12.5.sp, fontWeight = FontWeight.Bold))
    }
}


/**
 * Each preview calls its screen with default arguments inside AvajeTheme at 360×740 dp, so
 * FailedPreview shows the 12-minute refund chip and both sample notes.
 */
@Preview(widthDp = 360, heightDp = 740) @Composable private fun OfflinePreview() = AvajeTheme { OfflineScreen() }
@Preview(widthDp = 360, heightDp = 740) @Composable private fun FailedPreview() = AvajeTheme { FailedScreen() }
