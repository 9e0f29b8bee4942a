/*
 * Renders collections as one horizontally scrolling row of rounded chips, each with an icon and
 * the collection's title. CollectionsStrip owns the scroll state and row layout, and gives each
 * chip a callback already bound to its collection, so a tap reports that item through onOpen.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD

/**
 * Collecties als compacte, tikbare chips in één rij, die horizontaal
 * scrolt zodra er meer zijn dan er passen. Toont niets bij een lege lijst.
 */
@Composable
fun CollectionsStrip(
    collections: List<ApiClient.Collection>,
    onOpen: (ApiClient.Collection) -> Unit,
) {
    // Returning before the Row means an empty list takes up no space at all, not even the bottom
    // padding.
    if (collections.isEmpty()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = Dimens.pad, end = Dimens.pad, top = 0.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (collection in collections) {
            // The lambda captures this iteration's collection, so tapping a chip passes exactly
            // that item to onOpen.
            CollectionChip(collection = collection, onOpen = { onOpen(collection) })
        }
    }
}

/**
 * Draws a single chip; the caller supplies a callback that is already bound to the item.
 */
@Composable
private fun CollectionChip(
    collection: ApiClient.Collection,
    onOpen: () -> Unit,
) {
    // One shape is shared by clip, background and border so all three follow the same 12dp
    // corners.
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before clickable so the touch ripple stays inside the rounded corners, and
    // padding comes last so the tap target includes it.
    Row(
        modifier = Modifier
            .clip(shape)
            .clickable(onClick = onOpen)
            .background(DirD.surface, shape)
            .border(1.dp, DirD.line, shape)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        AppIcon(AppIcons.collection, 15.dp, DirD.accent)
        // One non-wrapping line with an ellipsis stops long titles from making the chip taller;
        // postHogMask hides the title from PostHog session replay.
        Text(
            text = collection.title,
            style = AppType.chip.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
            color = DirD.ink,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.postHogMask(),
        )
    }
}
