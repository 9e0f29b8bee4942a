package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import ir.belrivel.notes.ui.components.MarkdownText

/**
 * Note body rendered as Markdown. For each heading, its position is translated into the scroll
 * content's coordinates (via [scrollContentCoords], once known) and its vertical offset is stored
 * in [headingOffsets] under the heading's index.
 */
internal class HeadingOffsetsContent(
    private val bodyMd: String,
    private val headingOffsets: SnapshotStateMap<Int, Float>,
    private val scrollContentCoords: MutableState<LayoutCoordinates?>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Keyed on headingOffsets only. scrollContentCoords is read each time the callback runs,
        // so coordinates set later are picked up without a new callback. Offsets reported before
        // those coordinates exist are dropped.
        val onHeadingOffset = remember(headingOffsets) {
            { index: Int, coords: LayoutCoordinates ->
                scrollContentCoords.value?.let { sc ->
                    headingOffsets[index] = sc.localPositionOf(coords, Offset.Zero).y
                }
                // Gives the lambda a Unit result instead of the nullable result of let.
                Unit
            }
        }
        MarkdownText(text = bodyMd, onHeadingOffset = onHeadingOffset)
    }
}
