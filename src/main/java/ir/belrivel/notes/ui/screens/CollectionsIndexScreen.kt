/*
 * Shows a list of collections as a single scrollable card of rows, or an empty-state message when
 * the list is empty, with a create action below either one. CollectionsIndexScreen picks the
 * branch from collections.isEmpty() and hands each item to CollectionIndexRow, passing a closure
 * that sends that exact collection to onOpen. The row builds a one-line summary from noteCount and
 * updatedAt, and adds a published label when published is non-null. The screen holds no state
 * except the scroll position; all data and actions come in as parameters.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.posthog.android.replay.PostHogMaskModifier.postHogMask

import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.SubpageHeader
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa
import ir.belrivel.notes.util.jalaliDayMonth

// فهرست مجموعه‌های کاربر؛ هر ردیف با onOpen باز می‌شود و دکمهٔ پایین onCreate را صدا می‌زند.
@Composable
fun CollectionsIndexScreen(
    collections: List<ApiClient.Collection>,
    onBack: () -> Unit,
    onOpen: (ApiClient.Collection) -> Unit,
    onCreate: () -> Unit,
) {
    // The outer column fills the screen so the header stays fixed while the inner column below
    // takes the remaining height.
    Column(Modifier.fillMaxSize().background(DirD.bg)) {
        SubpageHeader("مجموعه‌ها", onBack)
        // This hint appears only with a non-empty list, because the empty state shows its own
        // explanation.
        if (collections.isNotEmpty()) Text("مجموعه چند یادداشت مرتبط را کنار هم نگه می‌دارد. برای دیدن یا ویرایش هرکدام، روی آن بزن.", Modifier.fillMaxWidth().padding(start = Dimens.pad, end = Dimens.pad, bottom = 8.dp), color = DirD.ink2, style = AppType.snippet.copy(fontSize = 12.5.sp, lineHeight = 24.sp))
        // weight(1f) gives the scrolling area whatever height the header and hint leave.
        // navigationBarsPadding keeps the last item clear of the system navigation bar.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 8.dp).navigationBarsPadding(),
        ) {
            if (collections.isEmpty()) Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 40.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("هنوز مجموعه‌ای نداری", color = DirD.ink, style = AppType.md)
                Text("مجموعه چند یادداشت مرتبط را کنار هم نگه می‌دارد: جلسات یک پروژه، جزوه‌های یک درس، مصاحبه‌های یک تحقیق.", color = DirD.ink2, textAlign = TextAlign.Center, style = AppType.snippet.copy(fontSize = 14.sp, lineHeight = 26.sp))
            }
            if (collections.isNotEmpty()) {
                // clip comes before background and the clickable rows, so row ripples stay inside
                // the card's rounded corners.
                Column(
                    Modifier.fillMaxWidth().clip(Shapes.card).background(DirD.surface, Shapes.card).border(1.dp, DirD.line, Shapes.card),
                ) {
                    // A divider is drawn before every row except the first, so n rows get n-1
                    // dividers; for example, 3 collections produce 2 lines.
                    collections.forEachIndexed { i, c ->
                        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(DirD.line2))
                        // The lambda captures c, so each row reports its own collection.
                        CollectionIndexRow(c) { onOpen(c) }
                    }
                }
            }
            // The create action sits outside both branches, so it shows whether or not the list is
            // empty.
            Text("+ مجموعه‌ی جدید", Modifier.fillMaxWidth().clickable(onClick = onCreate).padding(horizontal = 12.dp, vertical = 14.dp), color = DirD.accent, style = AppType.button.copy(fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold), maxLines = 1, softWrap = false, textAlign = TextAlign.Start)
        }
    }
}

@Composable
private fun CollectionIndexRow(c: ApiClient.Collection, onClick: () -> Unit) {
    // The whole row is clickable. weight(1f) on the text column pushes the published label and
    // chevron to the row's end.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 13.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // postHogMask marks the title for masking in PostHog session replay.
            Text(c.title, Modifier.postHogMask(), color = DirD.ink, style = AppType.md.copy(fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
            val meta = buildString {
                // For noteCount 3 and a positive updatedAt, the line is the formatted count plus
                // "یادداشت", a dot and the day-month date. With 0 notes and updatedAt 0, it is
                // only "بدون یادداشت".
                append(if (c.noteCount > 0) "${fa(c.noteCount)} یادداشت" else "بدون یادداشت")
                // A zero or negative updatedAt is left out rather than formatted as a date.
                if (c.updatedAt > 0) append(" · ${jalaliDayMonth(c.updatedAt)}")
            }
            Text(meta, Modifier.padding(top = 2.dp), color = DirD.ink2, style = AppType.xs.copy(fontSize = 11.5.sp, fontWeight = FontWeight.Normal), maxLines = 1, softWrap = false)
        }
        // Only whether published is null matters here; its value is never read.
        if (c.published != null) Text("منتشر شده", color = DirD.ok, style = AppType.chip.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium), maxLines = 1, softWrap = false)
        AppIcon(AppIcons.chevronL, 16.dp, DirD.ink3)
    }
}
