/*
 * Draws a full-width subpage header row with a round back or close button, a title column that
 * takes the spare width, and a trailing slot from the caller. The row pads itself below the status
 * bar, so the screen does not need its own top inset. The enabled flag controls both the button's
 * opacity and whether onBack is passed on.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/**
 * SubpageHeader — header:
 * ردیف بالا (پد) [دکمه‌ی بازگشت/بستن گرد] + عنوان + زیرعنوان.
 *
 * @param isClose آیکون بستن (X) به‌جای بازگشت (فلش)
 * @param enabled وقتی false هم opacity 0.5 و هم کلیک غیرفعال (— "غیرفعال = خاموش")
 * @param content اسلات اختیاری سمت چپ
 */
@Composable
fun SubpageHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    isClose: Boolean = false,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit = {},
) {
    // The status-bar inset and the fixed 12 dp top padding add up, so a 24 dp status bar gives a
    // 36 dp top gap.
    Row(
        modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircleIconButton(
            if (isClose) AppIcons.close else AppIcons.chevronR,
            Modifier
                .alpha(if (enabled) 1f else 0.5f)
                .semantics(mergeDescendants = false) {
                    contentDescription = if (isClose) "بستن" else "بازگشت"
                    role = Role.Button
                },
            iconSize = if (isClose) 18.dp else 20.dp,
            onClick = if (enabled) onBack else null
        )
        // weight(1f) leaves the texts only the width the button and slot don't use, so long titles
        // ellipsize instead of pushing content() out.
        Column(Modifier.weight(1f)) {
            // An empty title or empty subtitle adds no Text, so neither leaves a blank line.
            if (title.isNotEmpty()) Text(
                title,
                color = DirD.ink,
                style = AppType.subTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            if (!subtitle.isNullOrEmpty()) Text(
                subtitle,
                color = DirD.ink2,
                style = AppType.sm.copy(fontSize = 11.5.sp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The slot runs in the RowScope, so its children can use weight and get the same 10 dp
        // spacing.
        content()
    }
}
