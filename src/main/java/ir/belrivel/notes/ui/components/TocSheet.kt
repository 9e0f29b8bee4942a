/*
 * Builds table-of-contents rows for a note and shows them in a scrollable sheet. tocRows turns
 * headings into rows keyed by position, then may append a tasks row and a full-text row under
 * fixed keys. TocSheet renders any such list, highlights the row whose key equals currentKey, and
 * routes every tap through the sheet's close callback.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.fa

// کلیدهای ورودی‌های غیر-عنوانی:
const val TOC_TASKS_KEY = "note-tasks"
/**
 * These keys are fixed strings, so callers can compare currentKey against the non-heading rows.
 */
const val TOC_FULL_TEXT_KEY = "note-full-text"
const val TOC_MIN_HEADINGS = 3

/** ساخت ورودی‌های فهرست از عنوان‌ها، کارهای باز و گوینده‌ها. */
fun tocRows(headings: List<MdHeading>, openTasks: Int, speakerCount: Int): List<TocRow> {
    // Keys come from list position ("h:0", "h:1", …), so duplicate heading texts still get
    // distinct keys. Level 3 and deeper is indented: levels 1, 2, 3 give h:0, h:1, h:2 with only
    // h:2 nested.
    val rows = headings.mapIndexed { i, h ->
        TocRow("h:$i", h.text, null, h.level >= 3)
    }.toMutableList()
    // Zero or negative open tasks adds no row.
    if (openTasks > 0) {
        rows += TocRow(TOC_TASKS_KEY, "کارها", "${fa(openTasks)} کار باز", nested = false)
    }
    // A single speaker adds no full-text row; two or more add one, placed after the tasks row.
    if (speakerCount >= 2) {
        rows += TocRow(TOC_FULL_TEXT_KEY, "متن کامل", "${fa(speakerCount)} گوینده", nested = false)
    }
    return rows
}

/** فهرست مطالب — محتوای AppSheet با عنوان «فهرست». */
@Composable fun TocSheet(
    rows: List<TocRow>,
    currentKey: String?,
    onSelect: (TocRow) -> Unit,
    onDismiss: () -> Unit,
) {
    // Both the header's close button and each row tap go through the close function that AppSheet
    // supplies.
    AppSheet(onDismiss = onDismiss) { close ->
        SheetHeader("فهرست", onClose = { close(onDismiss) })
        // ستون قابل پیمایش زیر عنوان، برای فهرست‌های بلند.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
          // postHogMask marks the row list for masking in PostHog session replay.
          Column(Modifier.fillMaxWidth().padding(top = 4.dp).postHogMask()) {
            rows.forEachIndexed { i, row ->
                val cur = row.key == currentKey
                // A tap hands close a lambda that calls onDismiss before onSelect.
                Row(
                    Modifier.fillMaxWidth().clickable { close { onDismiss(); onSelect(row) } }
                        .padding(start = if (row.nested) 16.dp else 0.dp, top = 14.dp, bottom = 14.dp)
                        .heightIn(min = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        row.text,
                        modifier = Modifier.weight(1f),
                        color = if (cur) DirD.accent else DirD.ink,
                        style = AppType.body.copy(
                            fontWeight = if (row.nested) FontWeight.SemiBold else FontWeight.Bold,
                            fontSize = 13.5.sp
                        ),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis // عنوانِ بلند → «…» یک‌خط
                    )
                    // The current row shows the reading label in place of its hint, so it has a
                    // trailing label even when row.hint is null.
                    val hint = if (cur) "در حال خواندن" else row.hint // بخش فعلی به جای hint برچسب می‌گیرد
                    if (hint != null) {
                        Text(hint, color = if (cur) DirD.accent else DirD.ink3,
                            style = AppType.chip.copy(fontSize = 11.sp),
                            softWrap = false, maxLines = 1)
                    }
                }
                // A separator follows each row except the last, so a one-row list has none.
                if (i < rows.size - 1) Box(Modifier.fillMaxWidth().height(1.dp).background(DirD.line)) // جداکنندهٔ ردیف‌ها
            }
          }
        }
    }
}
