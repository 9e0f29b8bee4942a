package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalBottomSheetProperties
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider

import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

import kotlinx.coroutines.launch

/**
 * A modal bottom sheet kept below the status bar, with a large soft corner and a tiny drag-handle.
 *
 * Inside it everything is right-to-left ([LayoutDirection.Rtl]) and the content receives a
 * [close] callback that hides the sheet *with its exit animation* before running the given action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppSheet(
    onDismiss: () -> Unit,
    sheetState: SheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    dismissOnBack: Boolean = true,
    /**
     * False keeps the content's leftover scroll from dragging the sheet (for example while a form
     * has unsaved edits); Material 1.3 has no switch for the sheet's own drag.
     */
    dragEnabled: Boolean = true,
    content: @Composable ColumnScope.(close: (() -> Unit) -> Unit) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // `then` runs only once the hide animation has finished and the sheet is no longer visible.
    val close = remember(scope, sheetState) {
        { then: () -> Unit ->
            scope.launch { sheetState.hide() }.invokeOnCompletion {
                // The completion handler also fires when the launch is cancelled, for example when
                // this composable leaves composition or another sheet animation interrupts the
                // hide. The visibility check keeps `then` from running while the sheet is still
                // showing.
                if (!sheetState.isVisible) then()
            }
            Unit
        }
    }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier
            .statusBarsPadding(),
        sheetState = sheetState,
        shape = Shapes.sheet,
        containerColor = DirD.surface,
        contentColor = DirD.ink,
        tonalElevation = 0.dp,
        scrimColor = DirD.scrim,
        dragHandle = { SheetGrabber() },
        properties = ModalBottomSheetProperties(shouldDismissOnBackPress = dismissOnBack),
    ) {
        // Only the content lambda is forced right-to-left. The drag handle is outside this
        // provider and keeps the ambient direction, which is harmless because it is symmetric.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .then(if (dragEnabled) Modifier else Modifier.nestedScroll(KeepScrollInside))
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 30.dp),
            ) { content(close) }
        }
    }
}

/** A centred drag-handle, with a thin outline tracing the sheet's rounded top edge behind it. */
@Composable
private fun SheetGrabber() {
    Box(
        Modifier
            .fillMaxWidth()
            .drawBehind {
                val stroke = 1.dp.toPx()
                val inset = stroke / 2f
                val corner = SheetCorner.toPx()
                val w = size.width
                val outline = Path().apply {
                    // The outline is an open path covering only the top edge and its two corners.
                    // The sides and bottom are never stroked.
                    moveTo(inset, corner)
                    // Each arc box is inset by half the stroke, so the whole line stays inside the
                    // bounds. Its radius is corner - inset and its centre sits at (corner,
                    // corner). With a 26dp corner at density 2: corner = 52px, stroke = 2px, inset
                    // = 1px, box = 1..103, radius 51.
                    arcTo(
                        rect = Rect(inset, inset, inset + 2 * (corner - inset), inset + 2 * (corner - inset)),
                        startAngleDegrees = 180f,
                        sweepAngleDegrees = 90f,
                        forceMoveTo = false,
                    )
                    // w - corner is the top point of the right arc's box at 270°, so the straight
                    // segment joins it without a gap.
                    lineTo(w - corner, inset)
                    arcTo(
                        rect = Rect(w - inset - 2 * (corner - inset), inset, w - inset, inset + 2 * (corner - inset)),
                        startAngleDegrees = 270f,
                        sweepAngleDegrees = 90f,
                        forceMoveTo = false,
                    )
                }
                drawPath(outline, DirD.line, style = Stroke(width = stroke))
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.padding(top = 8.dp, bottom = 10.dp).size(width = 38.dp, height = 5.dp)
                .background(Color(0xFFE3E7EE), CircleShape)
        )
    }
}

/**
 * A sheet's header row: a subtle 34dp close circle sits on the leading edge while the [title] —
 * with optional [leading] content beside it and an optional small [subtitle] beneath it — rides on
 * the centre via a weighted Column. Without [trailing] an empty box keeps the same 34dp footprint.
 */
@Composable
fun SheetHeader(
    title: String,
    onClose: () -> Unit,
    subtitle: String? = null,
    trailing: @Composable (() -> Unit)? = null,
    leading: @Composable (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircleIconButton(AppIcons.close, onClick = onClose, size = 34.dp, iconSize = 16.dp)
        // weight(1f) gives the title column all width left after the two side slots.
        Column(Modifier.weight(1f).padding(horizontal = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                leading?.invoke()
                Text(
                    title,
                    style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                    color = DirD.ink,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = AppType.sm.copy(fontSize = 12.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal),
                    color = DirD.ink2,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
        // With no trailing slot, a 34dp spacer balances the close button so the weighted title
        // column stays centred. A trailing composable of another width shifts the title
        // off-centre.
        if (trailing != null) trailing() else Box(Modifier.width(34.dp))
    }
}

/**
 * Both arcs of the grabber outline use this radius. If the sheet's shape uses a different corner
 * radius, the line will not follow the edge.
 */
private val SheetCorner = 26.dp

/** Consumes whatever scrolling content leaves over, so it never reaches (and drags) the sheet. */
private val KeepScrollInside = object : NestedScrollConnection {
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource) = available
    override suspend fun onPostFling(consumed: Velocity, available: Velocity) = available
}
