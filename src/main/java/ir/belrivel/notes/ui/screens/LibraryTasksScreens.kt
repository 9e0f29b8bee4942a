/*
 * Builds two static Compose screens, a notes library and a task list, that share one layout: a
 * full-size column with a header, a middle column that scrolls and takes the leftover height, and
 * a tab bar fixed at the bottom. Every row, chip and count is a literal, and neither screen holds
 * state. Switching screens happens only through the optional callbacks that each screen passes on
 * to TabBar. A preview renders the library screen inside AvajeTheme.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.components.DayGroup
import ir.belrivel.notes.ui.components.LibRow
import ir.belrivel.notes.ui.components.NoteCardStatus
import ir.belrivel.notes.ui.components.PageHeader
import ir.belrivel.notes.ui.components.SearchField
import ir.belrivel.notes.ui.components.Tab
import ir.belrivel.notes.ui.components.TabBar
import ir.belrivel.notes.ui.components.TaskCard
import ir.belrivel.notes.ui.theme.AvajeTheme
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.fa

/**
 * صفحات کتابخانه و کارها.
 *
 * کتابخانه: جستجو + chipهای فیلتر + لیست با گروه‌بندی تاریخ.
 * کارها: chipهای فیلتر کار + لیست کارها.
 */

@Composable
fun LibraryScreen(
    modifier: Modifier = Modifier,
    onTasks: (() -> Unit)? = null,
) {
    // The caller's modifier is chained first, so its settings apply before fillMaxSize and the
    // background color.
    Column(
        modifier
            .fillMaxSize()
            .background(DirD.bg),
    ) {
        // The middle column below uses weight(1f), so this header and the TabBar keep their own
        // heights and the scrolling area gets the rest.
        PageHeader(
            title = "یادداشت‌ها",
        )

        // محتوای قابل اسکرول + تب‌بار ثابت پایین
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only placeholder text is passed and no query comes back, so the rows below stay the
            // same whatever is typed.
            SearchField("جستجو در یادداشت‌ها…")

            // chipهای نوع یادداشت
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only this chip sets kind to Solid; the others use Chip's default kind.
                Chip("همه", kind = ChipKind.Solid)
                Chip("جلسه")
                Chip("کلاس")
                Chip("مصاحبه")
            }

            // Each DayGroup heading is followed by the rows listed under it, with 10dp between all
            // items.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                DayGroup("امروز")
                LibRow(
                    title = "جلسه‌ی تیم محصول",
                    meta = "جلسه",
                    duration = fa("02:14"),
                )
                // This is the only library row that sets a status; the others use LibRow's
                // default.
                LibRow(
                    title = "کلاس اقتصاد کلان",
                    meta = "کلاس",
                    duration = fa("38:12"),
                    status = NoteCardStatus.Work,
                )
                DayGroup("دیروز")
                LibRow(
                    title = "مصاحبه با سارا",
                    meta = "مصاحبه",
                    duration = fa("12:03"),
                )
                LibRow(
                    title = "ایده‌های پادکست",
                    meta = "ایده",
                    duration = fa("04:38"),
                )
            }
        }

        // This sits outside the scrolling column, so it stays fixed at the bottom. Only onTasks is
        // passed here.
        TabBar(
            active = Tab.Notes,
            onTasks = onTasks,
        )
    }
}

/**
 * Mirrors LibraryScreen's layout, with task cards in place of the search field and library rows.
 */
@Composable
fun TasksScreen(
    modifier: Modifier = Modifier,
    onNotes: (() -> Unit)? = null,
) {
    Column(
        modifier
            .fillMaxSize()
            .background(DirD.bg),
    ) {
        PageHeader(
            title = "کارها",
        )

        // weight(1f) comes before verticalScroll, so the list scrolls only within the height left
        // between the header and the tab bar.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The count inside the label is the literal 4; it is not worked out from the cards
                // below.
                Chip("باز ${fa(4)}", kind = ChipKind.Solid)
                Chip("انجام‌شده")
                Chip("همه")
            }

            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TaskCard(
                    name = "ارسال طرح تا پنجشنبه",
                    from = "جلسه‌ی محصول",
                    deadline = "پنجشنبه",
                )
                // No deadline is given, so TaskCard's default applies.
                TaskCard(
                    name = "تماس با تیم فروش",
                    from = "مصاحبه با سارا",
                )
                // Like the card above, this one gives no deadline.
                TaskCard(
                    name = "بررسی بودجه‌ی فصل سوم",
                    from = "یادداشت شخصی",
                )
                // Only this row sets done; the rows above use TaskCard's default.
                TaskCard(
                    name = "رزرو اتاق جلسه",
                    from = "جلسه‌ی محصول",
                    done = true,
                )
            }
        }

        // Only onNotes is passed here; onTasks is left at TabBar's default.
        TabBar(
            active = Tab.Tasks,
            onNotes = onNotes,
        )
    }
}

// ---------- پیش‌نمایش‌ها ----------

@Preview
@Composable
private fun LibraryPreview() {
    // Called with default arguments, so the tab-bar callback is null.
    AvajeTheme { LibraryScreen() }
}
