/*
 * Collects the app's corner shapes. Radii range from 6 dp for taskCheck to 26 dp for the sheet,
 * plus a fully round pill.
 */
package ir.belrivel.notes.ui.theme

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

/**
 * "Direction D" corner shapes.
 */
object Shapes {
    val lg = RoundedCornerShape(24.dp)
    val md = RoundedCornerShape(18.dp)
    val sm = RoundedCornerShape(12.dp)
    val pill = CircleShape

    val taskBox = RoundedCornerShape(9.dp)
    val taskCheck = RoundedCornerShape(6.dp)
    /**
     * Same 18 dp radius as md, kept under its own role name.
     */
    val collapse =
        RoundedCornerShape(18.dp)
    val control =
        RoundedCornerShape(10.dp)
    val card = RoundedCornerShape(14.dp)
    val big = RoundedCornerShape(16.dp)
    val sheet = RoundedCornerShape(
        topStart = 26.dp, topEnd = 26.dp
    ) // bottom sheet: only the top corners are rounded
    val dialog = RoundedCornerShape(22.dp)
}
