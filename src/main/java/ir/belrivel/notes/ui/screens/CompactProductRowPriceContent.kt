/*
 * Lays out the price part of a compact product row inside a FlowRow. The price text stays on one
 * unwrapped line, and a discount chip follows when one applies; both are centred vertically.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.DirD

// ===================== Compact list =====================

@Composable
internal fun FlowRowScope.CompactProductRowPriceContent(priceText: String, block: PriceBlock) {
    Text(priceText, Modifier.align(Alignment.CenterVertically), color = DirD.accent,
        softWrap = false, maxLines = 1, style = CompactPriceStyle)
    // Only a positive off value shows the chip. Zero or a negative value leaves the price text on
    // its own.
    if (block.off > 0) {
        Box(Modifier.align(Alignment.CenterVertically), contentAlignment = Alignment.TopStart) {
            DiscountChip(block.off, fontSize = 10.sp, vMargin = 4.dp)
        }
    }
}
