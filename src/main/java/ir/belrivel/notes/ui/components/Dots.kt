/*
 * Draws the onboarding page indicator as a centred row of pill-shaped dots, one per page, with the
 * current page highlighted.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/** The three onboarding pages: welcome, sample and free minutes. */
private const val ONBOARDING_PAGES = 3

/** Page dots under the onboarding buttons; the dot of page [current] is wide and accent. */
@Composable
fun Dots(current: Int) {
    // The dots are 6dp apart and centred. For current 1 the widths are 6, 20 and 6dp, which makes
    // 44dp in all with the gaps.
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        // i runs from 0 to 2, so current is zero-based. A value outside that range leaves every
        // dot narrow and grey.
        repeat(ONBOARDING_PAGES) { i ->
            Box(
                Modifier
                    .height(6.dp)
                    .width(if (i == current) 20.dp else 6.dp)
                    .background(if (i == current) DirD.accent else DirD.line, Shapes.pill),
            )
        }
    }
}
