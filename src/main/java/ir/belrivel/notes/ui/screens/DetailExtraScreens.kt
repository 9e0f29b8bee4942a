/*
 * Builds two fixed mockups of a note's detail screen: an edit state with a highlighted sentence,
 * and a floating three-dot menu drawn over a dimmed copy of the detail content. All text and times
 * are hard-coded, and the screens keep no state. The helper sentence turns text pieces into one
 * styled string, and SegPlay draws the small actions under the selected sentence. The two preview
 * functions render each screen inside AvajeTheme.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.components.AppBar
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AudioPlayer
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.components.HomeIndicator
import ir.belrivel.notes.ui.components.MenuItem
import ir.belrivel.notes.ui.components.Section
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.components.TypeChip
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.components.softShadow
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.ui.theme.vazirmatn
import ir.belrivel.notes.util.fa

// وضعیت‌های جانبی جزئیات — ویرایش، منوی سه‌نقطه.

private val sentenceStyle = TextStyle(
    fontFamily = vazirmatn, fontSize = 13.5.sp, fontWeight = FontWeight.Medium, lineHeight = 27.sp,
)

/**
 * Each pair is a text piece and a mark flag, appended in the given order. Marked pieces get the
 * fail color with an underline; unmarked ones use the Text's own style. For example, ("a ",
 * false), ("b", true), (" c", false) styles only "b".
 */
private fun sentence(vararg parts: Pair<String, Boolean>): AnnotatedString =
    buildAnnotatedString {
        for ((s, mark) in parts) {
            if (mark) {
                pushStyle(SpanStyle(color = DirD.fail, textDecoration = TextDecoration.Underline))
                // Popping right after the append ends the span, so the style does not carry into
                // the pieces that follow.
                append(s); pop()
            } else append(s)
        }
    }

/** حالت ویرایش */
@Composable
fun DetailEditScreen(modifier: Modifier = Modifier) {
    // The inner column has weight(1f), so it takes all height left after StatusBar and AppBar.
    // This keeps HomeIndicator at the bottom edge.
    Column(modifier.fillMaxSize().background(DirD.bg)) {
        StatusBar()
        // All three slots are empty lambdas, so the bar shows only its own frame.
        AppBar(leading = {}, title = {}, trailing = {})
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .padding(horizontal = Dimens.pad, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AudioPlayer(fa("12:03"))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("متن کامل", color = DirD.ink, style = AppType.md)
                Chip("حالت ویرایش", kind = ChipKind.Accent, icon = AppIcons.edit, iconSize = 12.dp, fontSize = 10.5.sp)
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("این بخش درست تشخیص داده شده و خوانا است.", color = DirD.ink2, style = sentenceStyle)
                // The clip and the background both use Shapes.collapse, so the tinted block and
                // its clipped content share the same corners.
                Column(
                    Modifier.fillMaxWidth().clip(Shapes.collapse).background(DirD.accentWeak, Shapes.collapse)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(sentence("این جمله انتخاب شده؛ کلمه\u200cی " to false, "نامفهوم" to true, " را اصلاح کن." to false), color = DirD.ink, style = sentenceStyle)
                    // SpaceBetween pushes the two actions to opposite ends of the highlighted
                    // block. Top alignment keeps them level even if one wraps.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        SegPlay(AppIcons.play, "پخش این قسمت · " + fa("0:08"))
                        SegPlay(AppIcons.edit, "ویرایش")
                    }
                }
                Text(sentence("ادامه\u200cی متن؛ واژه\u200cی " to false, "فنی" to true, " را بررسی کن." to false), color = DirD.ink2, style = sentenceStyle)
            }
        }
        HomeIndicator()
    }
}

/**
 * Draws a 13dp accent icon and bold 11.5sp accent text with a 5dp gap. It is used only for the
 * actions under the selected sentence.
 */
@Composable
private fun SegPlay(icon: ImageVector, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        AppIcon(icon, 13.dp, DirD.accent)
        Text(text, color = DirD.accent, style = AppType.chip.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Bold))
    }
}

/** منوی سه‌نقطه — کارت شناور */
@Composable
fun DetailMenuScreen(modifier: Modifier = Modifier) {
    // Later children of a Box are drawn above earlier ones. Because the menu column comes second,
    // it overlays the content column.
    Box(modifier.fillMaxSize().background(DirD.bg), contentAlignment = Alignment.TopStart) {
        // محتوای زیرین کمرنگ
        Column(Modifier.fillMaxSize()) {
            StatusBar()
            AppBar(leading = {}, title = {}, trailing = {})
            // alpha(0.5f) comes before padding in the chain, so the whole content area is dimmed
            // at half opacity.
            Column(
                Modifier.weight(1f).fillMaxWidth().alpha(0.5f)
                    .padding(horizontal = Dimens.pad, vertical = 2.dp),
                verticalArrangement = Arrangement.spacedBy(Dimens.gap),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TypeChip("جلسه", selected = true)
                    Text("۲ خرداد · " + fa("02:14"), color = DirD.ink2, style = AppType.sm)
                }
                AudioPlayer(fa("02:14"))
                Section("خلاصه") {}
            }
        }
        // منوی شناور (RTL → anchored به چپ)
        Column(
            Modifier.align(AbsoluteAlignment.TopLeft).absoluteOffset(14.dp, 84.dp)
                .width(214.dp).softShadow(14.dp, Shapes.md).clip(Shapes.md)
                .background(DirD.surface, Shapes.md).border(1.dp, DirD.line, Shapes.md).padding(6.dp),
        ) {
            // The enclosing column uses AbsoluteAlignment.TopLeft and absoluteOffset, which ignore
            // layout direction. Under RTL the card still sits 14dp from the physical left and 84dp
            // from the top. softShadow comes before clip, so clipping to Shapes.md does not cut
            // the shadow off.
            MenuItem(AppIcons.edit, "تغییر نام")
            MenuItem(AppIcons.tag, "تغییر نوع (جلسه)")
            MenuItem(AppIcons.copy, "کپی متن")
            // This item is tinted with ChipKind.Accent, which sets it apart from the plain items
            // above it.
            MenuItem(AppIcons.audio, "حذف صدا، نگه\u200cداشتن متن", tint = ChipKind.Accent)
            // This is the only item with showDivider set, and it is tinted with ChipKind.Fail.
            MenuItem(AppIcons.trash, "حذف یادداشت", tint = ChipKind.Fail, showDivider = true)
        }
    }
}

/**
 * Each preview wraps its screen in AvajeTheme and sets the preview locale to "fa".
 */
@Preview(locale = "fa") @Composable private fun DetailEditPreview() { AvajeTheme { DetailEditScreen() } }
@Preview(locale = "fa") @Composable private fun DetailMenuPreview() { AvajeTheme { DetailMenuScreen() } }
