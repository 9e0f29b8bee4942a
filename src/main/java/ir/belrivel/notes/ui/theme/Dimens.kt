package ir.belrivel.notes.ui.theme

import androidx.compose.ui.unit.dp

/**
 * The six repeated spacing tokens of Direction D.
 */
object Dimens {
    /**
     * Each gapN name states its dp value, so a new value needs a new name.
     */
    val pad = 20.dp   // global screen horizontal padding
    val gap = 15.dp   // standard content spacing
    val gap6 = 6.dp    // micro gap
    val gap8 = 8.dp    // small gap / row spacing
    val gap10 = 10.dp   // control/card gap
    val gap12 = 12.dp   // item row gap
}
