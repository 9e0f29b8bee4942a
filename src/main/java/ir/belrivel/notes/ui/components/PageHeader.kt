/*
 * Lays out the header row of a tab's page. The title takes whatever width is left and the actions
 * slot follows it. The whole row is pushed below the status bar.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD

/** The header of a tab's page, below the status bar: its big [title], then the [actions] at the end. */
@Composable
fun PageHeader(
    title: String,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsPageHeaderKt.lambda_1,
) {
    // Status-bar insets are applied before the fixed padding, so the 12dp top gap is measured from
    // below the status bar rather than from the screen edge.
    Row(
        modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(start = Dimens.pad, top = 12.dp, end = Dimens.pad, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gap8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title only the width the actions leave, so a long title is cut to
        // one line with an ellipsis and the actions stay on the row.
        Text(title, Modifier.weight(1f), color = DirD.ink, style = AppType.pageTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The actions are measured before the weighted title, so they keep their natural width.
        actions()
    }
}
