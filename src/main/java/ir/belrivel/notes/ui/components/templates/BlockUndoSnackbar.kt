package ir.belrivel.notes.ui.components.templates

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import kotlinx.coroutines.delay

/** How long an undo entry stays up before it dismisses itself. */
private const val UNDO_SHOW_MS = 5_000L

/**
 * The block editor's undo bar: the current entry of [host] with a "بازگرداندن" action. Undo runs
 * the entry's callback and dismisses it; otherwise it leaves on its own after [UNDO_SHOW_MS].
 */
@Composable
fun BlockUndoSnackbar(host: BlockUndoHost, modifier: Modifier = Modifier) {
    val entry = host.current ?: return
    // Keyed on the entry id, so a newer entry restarts the timer and an old timer never dismisses it.
    LaunchedEffect(entry.id) {
        delay(UNDO_SHOW_MS)
        if (host.current?.id == entry.id) host.dismiss()
    }
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .clip(Shapes.sm)
            .background(DirD.ink, Shapes.sm)
            .pointerInput(Unit) { detectUndoTap() }
            .padding(start = 14.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(entry.text, Modifier.weight(1f), color = DirD.surface, maxLines = 1, style = AppType.sm.copy(fontSize = 13.sp))
        Text(
            "بازگرداندن",
            modifier = Modifier
                .clip(Shapes.pill)
                .clickable { entry.onUndo(); host.dismiss() }
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = DirD.aline,
            softWrap = false,
            maxLines = 1,
            style = AppType.sm.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
        )
    }
}
