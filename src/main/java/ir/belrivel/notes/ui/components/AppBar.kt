/*
 * Builds a 52dp-high top bar with pad on both sides and gap10 between its three slots. The title
 * box takes weight 1, so it gets all the width left after the leading and trailing slots are
 * measured at their own sizes. Both of those slots are empty by default.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.Dimens

/** A screen's top bar: [leading] at the start, [title] filling the middle, [trailing] at the end. */
@Composable
fun AppBar(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    leading: @Composable () -> Unit = {},
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier.fillMaxWidth().height(52.dp).padding(horizontal = Dimens.pad),
        horizontalArrangement = Arrangement.spacedBy(Dimens.gap10),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Box(Modifier.weight(1f)) { title() }
        trailing()
    }
}
