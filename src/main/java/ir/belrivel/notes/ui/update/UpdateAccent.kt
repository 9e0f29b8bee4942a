/*
 * Fixed ARGB palette for the update screens; the medallion in UpdateArt draws its glow, ring and
 * disc from Lapis and Azure.
 */
package ir.belrivel.notes.ui.update

import androidx.compose.ui.graphics.Color

object UpdateAccent {
    val Lapis = Color(0xFF2547C4)
    val Azure = Color(0xFF5B8DEF)
    val Coral = Color(0xFFFF7E8A)
    val Amber = Color(0xFFFFC24B)
    val Mint = Color(0xFF34D0A6)
    val Sky = Color(0xFF64B5FF)
    val Pink = Color(0xFFF58BC2)
}
