/*
 * Shows the note title as a composable function object, so a parent screen can pass it anywhere a
 * content slot is expected. It holds no state of its own: editing state lives in MutableState
 * holders owned by the caller. A tap writes to those holders, and the caller's recomposition then
 * shows the editor.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.theme.DirD

/**
 * Note title with an inline pencil marker, up to three lines and ellipsized. When [onTitleChange]
 * is set, tapping the title switches it into edit mode, seeding the draft with [title].
 */
internal class TitleContent(
    private val onTitleChange: ((String) -> Unit)?,
    private val titleDraft: MutableState<String>,
    private val title: String,
    private val titleWasFocused: MutableState<Boolean>,
    private val titleEditing: MutableState<Boolean>,
    private val titleWithPencil: AnnotatedString,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // The pencil icon shows only where titleWithPencil carries an inline-content annotation
        // whose id matches the map key "titlePencil".
        Text(
            text = titleWithPencil,
            inlineContent = mapOf(
                "titlePencil" to InlineTextContent(
                    Placeholder(
                        width = 16.sp,
                        height = 16.sp,
                        placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                    ),
                ) {
                    // With a null contentDescription, accessibility services announce nothing for
                    // this marker.
                    Icon(imageVector = AppIcons.edit, contentDescription = null)
                },
            ),
            style = NoteTitleStyle.copy(textAlign = TextAlign.Start, textDirection = TextDirection.Content),
            color = DirD.ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            modifier = Modifier
                .fillMaxWidth()
                .let { base ->
                    if (onTitleChange != null) base.clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() },
                    ) {
                        // Logged on every tap, before any state changes.
                        PostHogAnalytics.noteEditOpened(surface = "title")
                        // The draft is reseeded from the saved title on each entry, so text from
                        // an earlier unsaved edit is dropped.
                        titleDraft.value = title
                        // Reset on every entry, so a true value left from a previous edit session
                        // does not carry over.
                        titleWasFocused.value = false
                        titleEditing.value = true
                    } else {
                        // Without onTitleChange the modifier is left unchanged, so the title is
                        // read-only and the remember above is never called.
                        base
                    }
                }
                .postHogMask(),
        )
    }
}
