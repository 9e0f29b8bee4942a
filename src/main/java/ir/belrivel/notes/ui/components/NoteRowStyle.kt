package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD

/** Inner padding of a row in the notes list; every pending and placeholder row uses it too. */
val noteRowPadding = PaddingValues(horizontal = 2.dp, vertical = 14.dp)

/** The 1dp line2 rule under a row of the notes list. It adds no size. */
fun Modifier.noteRowDivider(): Modifier = drawBehind {
    val y = size.height - 0.5.dp.toPx()
    drawLine(DirD.line2, Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
}
