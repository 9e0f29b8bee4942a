/*
 * Renders a share link as a single-line row with a copy button and an optional inline editor for
 * the slug, plus a standalone share button. splitLink breaks the URL into a scheme-less prefix, an
 * editable base and an optional fixed suffix; the editor edits only the base and passes it to
 * onEdit. Editor state is keyed on url, so when the caller supplies a new url the editor closes
 * and reloads. The copy label swap runs on a coroutine keyed by a counter that each tap
 * increments.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import kotlinx.coroutines.delay

/** Parts of a public share URL like `https://notes.example/i/my-note-ab12cd`. */
data class LinkParts(val prefix: String, val base: String, val suffix: String)

/**
 * Only a tail of exactly this many characters after the last dash counts as a suffix. Any other
 * length stays part of the editable base.
 */
private const val SUFFIX_LEN = 6 // length of the lowercase alphanumeric suffix

fun splitLink(url: String): LinkParts {
    val slash = url.lastIndexOf('/')
    val rawPrefix = url.substring(0, slash + 1)
    val prefix = rawPrefix.removePrefix("https://").removePrefix("http://")
    val slug = url.substring(slash + 1)
    val dash = slug.lastIndexOf('-')
    val tail = if (dash >= 0) slug.substring(dash + 1) else ""
    // Requiring dash > 0 keeps the base non-empty. A slug such as "-ab12cd" is kept whole as the
    // base, with no suffix.
    val isSuffix = dash > 0 && tail.length == SUFFIX_LEN && tail.all { it in '0'..'9' || it in 'a'..'z' }
    return if (isSuffix) LinkParts(prefix, slug.substring(0, dash), "-$tail")
    else LinkParts(prefix, slug, "")
}

/**
 * A public-link block: shows the URL with a Copy button, and an inline slug editor
 * when `onEdit` is set. `onEdit` is called with the trimmed slug; while `saving`,
 * save and cancel are disabled. `error` renders in the editor when set.
 */
@Composable
fun PublicLinkRow(
    url: String,
    onCopy: (String) -> Unit,
    onEdit: ((String) -> Unit)? = null,
    saving: Boolean = false,
    error: String? = null
) {
    // Recomputed on every recomposition from the current url, so the prefix and suffix shown in
    // the editor always match it.
    val parts = splitLink(url)
    // Keyed on url: a new url, such as one returned after a save, resets this to false and closes
    // the editor.
    var editing by remember(url) { mutableStateOf(false) }
    // Holds only the base. The prefix and suffix are never editable, and this resets to the new
    // base whenever url changes.
    var value by remember(url) { mutableStateOf(parts.base) }

    // Transient "Copied" swap. Key by a nonce so back-to-back copies retrigger.
    var copyNonce by remember { mutableIntStateOf(0) }
    // Not keyed on url, so a copied label that is showing survives a url change until its delay
    // ends.
    var copied by remember { mutableStateOf(false) }
    // Each nonce change cancels the running coroutine and starts a new one, so a second tap
    // restarts the 1800 ms window. The initial value 0 does nothing, so the label is not flipped
    // on first composition.
    LaunchedEffect(copyNonce) {
        if (copyNonce > 0) {
            copied = true
            delay(1800)
            copied = false
        }
    }

    if (!editing) {
        // ── Display row ─────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(DirD.surface2, Shapes.md)
                .border(1.dp, DirD.line, Shapes.md)
                .padding(horizontal = 13.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Forces left-to-right layout for the URL whatever the ambient direction. The weight
            // lets it take the remaining width and ellipsize before the buttons.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Text(
                    text = url, color = DirD.ink, style = AppType.snippet.copy(fontSize = 11.5.sp),
                    overflow = TextOverflow.Ellipsis, maxLines = 1, softWrap = false,
                    modifier = Modifier.weight(1f)
                )
            }
            // The edit button appears only when a callback is given, so a row without onEdit can
            // never enter the editor.
            if (onEdit != null) {
                Box(
                    modifier = Modifier
                        .size(26.dp)
                        .background(DirD.accent.copy(alpha = 0.06f), Shapes.sm)
                        .clickable { editing = true },
                    contentAlignment = Alignment.Center
                ) { AppIcon(AppIcons.edit, 14.dp, DirD.accent) }
            }
            // onCopy runs before the nonce increment, so the label changes only after the caller
            // has received the URL.
            Box(
                modifier = Modifier
                    .background(DirD.accent, Shapes.sm)
                    .clickable { onCopy(url); copyNonce++ }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                // Shows the alternate label while copied is true, for about 1.8 seconds after each
                // tap.
                Text(
                    if (copied) "کپی شد" else "کپی", color = DirD.surface, style = AppType.chip,
                    maxLines = 1, softWrap = false
                )
            }
        }
    } else {
        // ── Inline editor (the URL row is laid out LTR) ─
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(DirD.surface2, Shapes.md)
                .border(1.dp, DirD.accent.copy(alpha = 0.4f), Shapes.md)
                .padding(horizontal = 13.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The prefix and suffix are plain text on either side of the field, so only
                    // the base between them can be changed.
                    Text(
                        parts.prefix, color = DirD.ink3, style = AppType.snippet.copy(fontSize = 11.sp),
                        maxLines = 1, softWrap = false
                    )
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(DirD.surface, Shapes.sm)
                            .padding(horizontal = 8.dp, vertical = 6.dp)
                    ) {
                        BasicTextField(
                            value = value,
                            onValueChange = { value = it },
                            textStyle = AppType.body.copy(color = DirD.ink, fontSize = 12.sp),
                            singleLine = true, cursorBrush = SolidColor(DirD.accent),
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    if (parts.suffix.isNotEmpty()) {
                        Text(
                            parts.suffix, color = DirD.ink3,
                            style = AppType.snippet.copy(fontSize = 11.sp),
                            maxLines = 1, softWrap = false
                        )
                    }
                }
            }
            Text(
                "لینک قبلی به لینک تازه هدایت می‌شود.",
                color = DirD.ink2, style = AppType.snippet.copy(fontSize = 11.sp)
            )
            // The error appears only while the caller passes a non-null value. This component
            // never clears it.
            if (error != null) {
                Text(error, color = DirD.fail, style = AppType.snippet.copy(fontSize = 11.sp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank or whitespace-only value, or a save in progress, disables the button.
                // Trimming is applied only to the value sent to onEdit; the field keeps the
                // untrimmed text.
                val canSave = value.isNotBlank() && !saving
                // Saving does not set editing to false. The editor stays open until the caller
                // supplies a different url or the user cancels.
                Box(
                    modifier = Modifier
                        .background(
                            if (canSave) DirD.accent else DirD.accent.copy(alpha = 0.5f),
                            Shapes.sm
                        )
                        .clickable(enabled = canSave) { onEdit?.invoke(value.trim()) }
                        .padding(horizontal = 16.dp, vertical = 7.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner replaces the label for as long as saving is true, so the button
                    // keeps its padded size.
                    if (saving) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(14.dp),
                            color = DirD.surface, strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            "ذخیره", color = DirD.surface, style = AppType.chip,
                            maxLines = 1, softWrap = false
                        )
                    }
                }
                // Cancel restores the base from the current url before closing, discarding any
                // edits. It is disabled while saving.
                Box(
                    modifier = Modifier
                        .clickable(enabled = !saving) { value = parts.base; editing = false }
                        .padding(horizontal = 10.dp, vertical = 7.dp)
                ) {
                    Text(
                        "انصراف", color = DirD.ink2, style = AppType.chip,
                        maxLines = 1, softWrap = false
                    )
                }
            }
        }
    }
}

/** Filled accent share button that passes `url` to `onShare`. */
@Composable
fun PublicShareButton(url: String, onShare: (String) -> Unit) {
    // Clipping before clickable keeps the press ripple inside the same shape as the background.
    val shape = Shapes.control
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(DirD.accent, shape)
            .clickable { onShare(url) }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon and label are centered together with 8 dp between them, and the whole row stays
        // clickable.
        AppIcon(AppIcons.share, 16.dp, Color.White)
        Text(
            "هم‌رسانی",
            color = Color.White,
            style = AppType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1, softWrap = false
        )
    }
}
