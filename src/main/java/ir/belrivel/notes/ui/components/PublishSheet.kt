/*
 * Keeps a small set of remembered state (the current public URL, the author name being typed, and
 * busy and error flags for publish and rename) and shows either a publish button or, once a URL
 * exists, the link controls. Publishing and renaming are handed to caller callbacks, which report
 * back through result lambdas. Those lambdas are the only place that stores a new URL and clears
 * the busy flags. Copy and share receive the current URL directly, while unpublish and dismiss are
 * passed to the sheet's close function.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

// Sheet for publishing a note as a public page, then copying, sharing,
// updating or unpublishing it.
@Composable
fun PublishSheet(
    existingUrl: String?,
    existingName: String?,
    onPublish: (authorName: String?, onResult: (url: String) -> Unit) -> Unit,
    onCopy: (url: String) -> Unit,
    onShare: (url: String) -> Unit,
    onUnpublish: () -> Unit,
    onDismiss: () -> Unit,
    onRenamePublicLink: ((currentUrl: String,
        onRenamed: (newUrl: String) -> Unit,
        onError: (message: String?) -> Unit) -> Unit)? = null,
) {
    // remember has no key, so existingUrl only seeds the first composition. After that, url
    // changes only through the publish result lambda or the rename success lambda.
    var url     by remember { mutableStateOf(existingUrl) }
    // A null existingName becomes an empty string, so the text field and the placeholder's isEmpty
    // check always have a value to work with.
    var name    by remember { mutableStateOf(existingName ?: "") }
    // Set by publish() and cleared only when onPublish invokes its result lambda. While it is
    // true, both the publish button and the update row are disabled.
    var working by remember { mutableStateOf(false) }
    // renaming and renameError are handed to PublicLinkRow as its saving and error state.
    var renaming by remember { mutableStateOf(false) }
    var renameError by remember { mutableStateOf<String?>(null) }

    // Both the first publish button and the update row call this function, so an initial publish
    // and a republish share the same guard and callback.
    fun publish() {
        // Ignores repeated taps while a request is already running.
        if (working) return
        working = true
        // Surrounding whitespace is dropped. For example, a name of three spaces trims to an empty
        // string and is sent as null, so the caller never receives a blank author.
        val trimmed = name.trim()
        // On the first publish, url goes from null to a value, which switches the body below from
        // the publish button to the link controls.
        onPublish(trimmed.ifBlank { null }) { u ->
            url = u
            working = false
        }
    }

    // close takes the action to run. The header passes onDismiss and the unpublish row passes
    // onUnpublish.
    AppSheet(onDismiss = onDismiss) { close ->
        SheetHeader(
            title = "انتشار عمومی",
            onClose = { close(onDismiss) },
            subtitle = "یک صفحه‌ی عمومی و قابل جست‌وجو در گوگل",
        )
        // weight(1f, fill = false) lets the column use at most the remaining height without
        // forcing it to fill. The scroll state lets taller content scroll within that space.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Warning about what becomes public
            Box(
                Modifier.fillMaxWidth()
                    .background(DirD.accent.copy(alpha = 0.05f), Shapes.md)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Text(
                    "متن این یادداشت (همان چیزی که می‌بینید) عمومی و در گوگل قابل جست‌وجو می‌شود. صدا هرگز منتشر نمی‌شود.",
                    color = DirD.ink2,
                    style = AppType.snippet.copy(fontSize = 11.5.sp),
                )
            }
            // Optional author name
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    "نام منتشرکننده (اختیاری)",
                    color = DirD.ink3,
                    fontSize = 11.5.sp,
                    style = AppType.chip,
                )
                Box(
                    Modifier.fillMaxWidth()
                        .background(DirD.surface2, Shapes.md)
                        .border(1.dp, DirD.line, Shapes.md)
                        .padding(horizontal = 13.dp, vertical = 12.dp),
                ) {
                    // Placeholder shown while the field is empty
                    if (name.isEmpty()) {
                        Text(
                            "مثلا نام شما یا صفحه‌تان",
                            color = DirD.ink3,
                            style = AppType.snippet.copy(fontSize = 12.sp),
                        )
                    }
                    // The field is placed after the placeholder in the same Box, so it draws on
                    // top of it. The first typed character makes name non-empty and hides the
                    // placeholder.
                    BasicTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = AppType.body.copy(color = DirD.ink),
                        singleLine = true,
                        cursorBrush = SolidColor(DirD.accent),
                    )
                }
            }

            // Only url decides the layout. Null shows the publish button, and any value, including
            // one set by a rename, shows the link controls.
            if (url == null) {
                AppButton(if (working) "در حال انتشار…" else "انتشار",
                    modifier = Modifier.fillMaxWidth(), kind = BtnKind.Primary,
                    enabled = !working, onClick = { publish() })
            } else {
                // url is a delegated property, so Kotlin cannot smart-cast it after the null
                // check. It is read once here for the children below.
                val publishedUrl = url!!
                // Published: show the link, then copy/share/update.
                PublicLinkRow(
                    url = publishedUrl,
                    onCopy = onCopy,
                    onEdit = onRenamePublicLink?.let { rename ->
                        { base ->
                            renameError = null // reset on each attempt
                            // Set before calling rename so PublicLinkRow shows its saving state
                            // until one of the two lambdas clears it.
                            renaming = true
                            // The row passes the URL it was editing as base. Success replaces url,
                            // which also changes what the share button and copy action receive.
                            rename(base,
                                { newUrl ->
                                    renaming = false
                                    url = newUrl
                                },
                                { msg ->
                                    renaming = false
                                    // A null message from the caller falls back to a default error
                                    // text, so a failure always shows something.
                                    renameError = msg
                                        ?: "خطا در تغییر لینک. دوباره تلاش کنید."
                                })
                        }
                    },
                    saving = renaming,
                    error = renameError,
                )
                // Uses publishedUrl from this composition, so after a rename it picks up the new
                // URL on recomposition.
                PublicShareButton(publishedUrl, onShare)
                // Update republishes the page; not clickable while a request
                // is in flight.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .then(if (working) Modifier else Modifier.clickable { publish() }),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner replaces the label while working, matching the click handler
                    // that is removed above.
                    if (working) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = DirD.accent,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            "به‌روزرسانی",
                            color = DirD.accent,
                            style = AppType.button.copy(fontSize = 13.sp),
                        )
                    }
                }
                // An empty one-dp row with a background serves as the divider line.
                Row(Modifier.fillMaxWidth().height(1.dp).background(DirD.line)) {}
                // Removes the public page.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { close(onUnpublish) }
                        .padding(top = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Tapping anywhere in this row calls close with onUnpublish directly, with no
                    // confirmation step in between.
                    Text("لغو انتشار", color = DirD.fail, style = AppType.noteTitle)
                    Text(
                        "صفحه‌ی عمومی فورا حذف می‌شود.",
                        color = DirD.ink2,
                        style = AppType.snippet.copy(fontSize = 11.5.sp),
                    )
                }
            }
        }
    }
}
