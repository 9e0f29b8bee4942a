package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/** The app's mark on the welcome page: a microphone on an accent tile, with a soft shadow. */
@Composable
fun HeroMark() {
    Box(
        Modifier
            .size(92.dp)
            .softShadow(18.dp, Shapes.lg)
            .background(DirD.accent, Shapes.lg),
        contentAlignment = Alignment.Center,
    ) { AppIcon(AppIcons.mic, 44.dp, DirD.accentInk) }
}
