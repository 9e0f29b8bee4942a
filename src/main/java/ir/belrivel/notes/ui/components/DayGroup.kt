package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/** The day heading above a group of notes, such as «امروز». */
@Composable
fun DayGroup(label: String) {
    Text(label, Modifier.padding(start = 4.dp, top = 6.dp), color = DirD.ink3, style = AppType.xs)
}
