/*
 * Renders a pill-shaped search box that is either a static placeholder or a live single-line text
 * field, depending on whether the caller supplies a query. In the live form the caller owns the
 * text: each keystroke goes to onQueryChange, and the field shows new text only when a new query
 * value comes back.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

/**
 * The search box at the top of a list, showing its [placeholder] beside the search icon. Given a
 * [query] it is a field that types into [onQueryChange]; without one it stays empty.
 */
@Composable
fun SearchField(
    placeholder: String,
    modifier: Modifier = Modifier,
    query: String? = null,
    onQueryChange: (String) -> Unit = {},
) {
    // The row is a fixed 44dp high, and the pill shape is used for both its fill and its 1dp
    // border. The 14dp inner padding keeps the icon and text off the rounded ends.
    Row(
        modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(DirD.surface, Shapes.pill)
            .border(1.dp, DirD.line, Shapes.pill)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 18dp search icon always comes first, 8dp before the placeholder or the field.
        AppIcon(AppIcons.search, 18.dp, DirD.ink3)
        // A null query makes the box display-only: the placeholder is plain text and nothing takes
        // input. Any non-null query, even an empty one, makes it editable, and the field takes the
        // rest of the width. The decoration box draws the placeholder under the cursor only while
        // the query is empty.
        if (query == null) Text(placeholder, color = DirD.ink3, style = AppType.sm, maxLines = 1)
        // postHogMask keeps the typed query masked in session replay.
        else BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.weight(1f).postHogMask(),
            textStyle = AppType.sm.copy(color = DirD.ink),
            singleLine = true,
            cursorBrush = SolidColor(DirD.accent),
            decorationBox = { inner ->
                if (query.isEmpty()) Text(placeholder, color = DirD.ink3, style = AppType.sm, maxLines = 1)
                inner()
            },
        )
    }
}
