package ir.belrivel.notes.ui.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.SubpageHeader
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa
import ir.belrivel.notes.util.jalaliDayMonth

/** صندوق پیام‌ها: فهرست پیام‌ها؛ لمس هر پیام onOpen را صدا می‌زند. */
@Composable
fun MessagesScreen(
    inbox: ApiClient.MessageInbox?,
    loading: Boolean,
    error: Boolean,
    onBack: () -> Unit,
    onOpen: (ApiClient.MessageItem) -> Unit,
    onRetry: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(DirD.bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SubpageHeader(title = "پیام‌ها", onBack = onBack)
        // A null inbox is treated as an empty list, so the later branches never need a null check.
        val items = inbox?.items ?: emptyList()
        // This is true exactly when the empty-state branch below is shown, so it must change
        // whenever those branch conditions change. That branch fills the height and centres its
        // content vertically, and that centring cannot work inside a vertical scroll, which
        // measures with unbounded height.
        val centeredState = items.isEmpty() && (!loading || inbox != null) && (!error || inbox != null)
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(if (centeredState) Modifier else Modifier.verticalScroll(rememberScrollState()))
                .padding(horizontal = Dimens.pad, vertical = 6.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The spinner and the error view appear only before any inbox has arrived. A reload or
            // failure that happens after data exists leaves the last list on screen.
            if (loading && inbox == null) {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = DirD.accent, strokeWidth = 2.5.dp)
                }
            } else if (error && inbox == null) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("پیام‌ها دریافت نشد. اتصال خود را بررسی کن.", color = DirD.ink2, textAlign = TextAlign.Center, style = AppType.sm)
                    AppButton("تلاش دوباره", onClick = onRetry)
                }
            } else if (items.isEmpty()) {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier.size(56.dp).clip(RoundedCornerShape(20.dp)).background(DirD.accentWeak),
                        contentAlignment = Alignment.Center,
                    ) { AppIcon(AppIcons.mail, 26.dp, DirD.accent) }
                    Text("هنوز پیامی نیست", color = DirD.ink, style = terminalTitle)
                    Text(
                        "خبر قابلیت‌های تازه و سؤال‌های ما اینجا می‌آید و می‌ماند.",
                        color = DirD.ink2,
                        textAlign = TextAlign.Center,
                        style = AppType.snippet.copy(fontSize = 14.sp, lineHeight = 24.sp),
                    )
                }
            } else {
                items.forEach { m -> MessageCard(m, onClick = { onOpen(m) }) }
            }
        }
    }
}

/**
 * FlowRow is still marked experimental, so it needs this opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MessageCard(m: ApiClient.MessageItem, onClick: () -> Unit) {
    // The clip comes before clickable so the touch ripple stays inside the card's rounded corners.
    Column(
        Modifier.fillMaxWidth()
            .clip(Shapes.card)
            .background(DirD.surface, Shapes.card)
            .border(1.dp, if (!m.seen) DirD.accent else DirD.line, Shapes.card)
            .clickable { onClick() }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!m.seen) {
                // The dot carries a content description so screen readers announce the unread
                // state, which would otherwise be shown only by colour.
                Box(
                    Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(DirD.accent)
                        .semantics { contentDescription = "خوانده‌نشده" },
                )
            }
            // The weight gives the title whatever width remains after the dot, and long titles are
            // cut to one line with an ellipsis.
            Text(
                m.title,
                modifier = Modifier.weight(1f),
                color = DirD.ink,
                style = AppType.sm.copy(fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // فقط برای اعلان: پیش‌نمایش یک‌خطی متن پیام.
        if (m.kind == "announcement" && m.body.isNotBlank()) {
            Text(
                m.body,
                color = DirD.ink2,
                style = AppType.sm.copy(fontSize = 13.sp, fontWeight = FontWeight.Normal),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The pills take all the width the date does not need and wrap onto further rows. The
            // date itself never wraps.
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                LabelPill(m)
                // Only surveys show a question count. The number is formatted with fa before
                // display.
                if (m.kind == "survey") {
                    Pill("${fa(m.questionCount)} سؤال", tone = ChipTone.Muted)
                }
                StatePill(m)
            }
            // تاریخ ایجاد، فقط اگر مقدار داشته باشد.
            if (m.createdAt > 0) {
                Text(
                    jalaliDayMonth(m.createdAt),
                    color = DirD.ink3,
                    style = AppType.xs.copy(fontSize = 11.sp),
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
    }
}
