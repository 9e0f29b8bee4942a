/*
 * Places two controls inside the caller's Row. The add-notes button takes all the leftover width,
 * and a fixed 44 dp circular share button follows it. The bar keeps no state and only passes taps
 * on to the two callbacks. As a RowScope extension, it can be called only inside a Row.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.theme.DirD

// The collection detail action row: a full "افزودن یادداشت" button
// plus the circular share button right beside it.
@Composable
fun RowScope.CollectionActionBar(
    onAddNotes: () -> Unit,
    onShare: () -> Unit,
) {
    // weight(1f) needs RowScope and makes this button fill whatever width the 44 dp circle leaves.
    ir.belrivel.notes.ui.components.AppButton(
        "افزودن یادداشت",
        Modifier.weight(1f),
        kind = ir.belrivel.notes.ui.components.BtnKind.Primary,
        icon = ir.belrivel.notes.ui.components.AppIcons.plus,
        onClick = onAddNotes,
    )
    // clip comes before clickable so the press ripple is drawn inside the circle, not the square
    // bounds.
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable { onShare() }
            .background(DirD.surface, CircleShape)
            .border(1.dp, DirD.line, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A 20 dp icon centred in the 44 dp circle leaves 12 dp of space on each side.
        AppIcon(AppIcons.share, 20.dp, DirD.ink2)
    }
}
