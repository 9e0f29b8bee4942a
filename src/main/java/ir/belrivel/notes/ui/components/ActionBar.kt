/*
 * Lays out a screen's bottom action row: a full-width surface strip with a 1dp rule on its top
 * edge, its items spaced by gap10 and centred vertically. The background comes before the
 * navigation-bar insets, so the surface colour reaches under the system bar while the actions sit
 * above it.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD

/** The bar at the foot of a screen holding its actions, above the navigation bar, with a top rule. */
@Composable
fun ActionBar(modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier
            .fillMaxWidth()
            .background(DirD.surface)
            .drawBehind { drawLine(DirD.line, Offset(0f, 0f), Offset(size.width, 0f), 1.dp.toPx()) }
            .navigationBarsPadding()
            .padding(horizontal = Dimens.pad, vertical = Dimens.gap10),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gap10),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
