/*
 * Composable bottom sheet that publishes a collection as a public page and then manages the
 * resulting link. All its state lives in remembered values: the link (seeded from
 * `collection.published`), the publisher name, a busy flag and an error message. `publish()` hands
 * the trimmed name to the caller's `onPublish` together with two callbacks. Those callbacks store
 * either the returned URL or the error, and they are the only place `busy` is cleared. Whether a
 * link is present decides the layout: with no link the sheet shows a single publish button, and
 * with a link it shows the link plus copy, share, update and unpublish actions. A copy
 * confirmation is driven by a counter-keyed effect.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa
import kotlinx.coroutines.delay

// Sheet for publishing a collection as a public page: the list of notes that
// will be published, an optional publisher name, and either the publish action
// or the published link with copy/share/update/unpublish actions.

@Composable
fun CollectionPublishSheet(
    collection: ApiClient.Collection,
    onPublish: (name: String?, onOk: (url: String) -> Unit, onErr: (msg: String?) -> Unit) -> Unit,
    onCopy: (url: String) -> Unit,
    onShare: (url: String) -> Unit,
    onUnpublish: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Brief "copied" confirmation after copying the link; each copy bumps the nonce.
    val copyNonce = remember { mutableIntStateOf(0) }
    // Drives both the copy button's label and its icon. It is true only while the effect below is
    // waiting.
    val justCopied = remember { mutableStateOf(false) }
    // Keyed on the counter, so each copy restarts the effect and cancels the earlier delay. Two
    // taps 1000 ms apart keep the confirmation until 1800 ms after the second tap. The first
    // composition runs with 0 and is skipped by the `> 0` check.
    LaunchedEffect(copyNonce.intValue) {
        if (copyNonce.intValue > 0) {
            justCopied.value = true
            delay(1800)
            justCopied.value = false
        }
    }

    // These are remembered without keys, so they are seeded from `collection` only once. A later
    // change to the argument does not reset them while the sheet stays composed. A successful
    // publish writes the URL here, which switches the sheet to the post-publish layout.
    val shareUrl = remember { mutableStateOf(collection.published?.url) }
    // Starts empty when the collection is unpublished or has no stored publisher name.
    val name = remember { mutableStateOf(collection.published?.publisherName ?: "") }
    // Shared by the publish button and the update action. It stays true from the call to
    // `onPublish` until one of its callbacks runs.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Every note in the collection is listed. `notReadyCount` uses the same `!= Ready` test as the
    // per-row pill, so the banner count and the number of pills always match.
    val linked = collection.notes
    // Notes that aren't ready yet won't be published.
    val notReadyCount = linked.count { it.status != NoteStatus.Ready }

    // Returns early while a request is in flight, so repeated taps produce one call. The previous
    // error is cleared first. The name is trimmed, and a blank result becomes null: "  Ali " is
    // sent as "Ali", while "   " is sent as null. On failure, a null message is replaced by a
    // built-in fallback text.
    fun publish() {
        if (busy.value) return
        busy.value = true
        error.value = null
        onPublish(name.value.trim().takeIf { it.isNotBlank() },
            { url -> shareUrl.value = url; busy.value = false },
            { msg -> error.value = msg ?: "انتشار ناموفق بود."; busy.value = false },
        )
    }

    // The header's close action and the unpublish row both pass their callback through `dismiss`,
    // and neither calls it directly.
    AppSheet(onDismiss = onDismiss) { dismiss ->
        SheetHeader(
            title = "انتشار عمومی مجموعه",
            onClose = { dismiss(onDismiss) },
            subtitle = "یک صفحه‌ی عمومی و قابل جست‌وجو در گوگل",
        )

        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Explainer.
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(DirD.accent.copy(alpha = 0.05f), Shapes.md)
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                Text(
                    "متن این یادداشت‌ها به‌صورت عمومی و قابل جست‌وجو در گوگل منتشر می‌شود. صدا هرگز منتشر نمی‌شود و یادداشت‌هایی که هنوز آماده نیستند منتشر نمی‌شوند.",
                    color = DirD.ink2, style = AppType.snippet.copy(fontSize = 11.5.sp),
                )
            }

            // Notes that will publish (read-only list).
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("یادداشت‌هایی که منتشر می‌شوند", color = DirD.ink3, style = AppType.chip,
                    fontSize = 11.5.sp)
                // With max height 220.dp plus vertical scroll, a long note list scrolls inside the
                // sheet instead of pushing the name field and buttons further down.
                Column(
                    Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The index is zero-based, so the badge shows `i + 1` formatted by `fa`; the
                    // third note shows 3.
                    linked.forEachIndexed { i, n ->
                        Row(
                            Modifier.fillMaxWidth()
                                .background(DirD.surface2, Shapes.md)
                                .border(1.dp, DirD.line, Shapes.md)
                                .padding(horizontal = 13.dp, vertical = 11.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Box(
                                Modifier.size(24.dp).background(DirD.accentWeak, Shapes.pill),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(fa(i + 1), color = DirD.accent,
                                    style = AppType.chip.copy(fontSize = 11.sp))
                            }
                            // A blank title falls back to `typeLabel`. `weight(1f)` gives the
                            // title only the width left after the badge and the optional pill, and
                            // long titles are cut to one line with an ellipsis.
                            Text(n.title.ifBlank { n.typeLabel }, color = DirD.ink,
                                style = AppType.noteTitle, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, softWrap = false,
                                modifier = Modifier.weight(1f))
                            if (n.status != NoteStatus.Ready) {
                                // "Not ready yet" pill.
                                Box(
                                    Modifier
                                        .background(DirD.ink.copy(alpha = 0.08f), Shapes.pill)
                                        .padding(horizontal = 8.dp, vertical = 2.dp)
                                ) {
                                    Text("هنوز آماده نیست", color = DirD.ink3,
                                        style = AppType.chip.copy(fontSize = 10.5.sp))
                                }
                            }
                        }
                    }
                }

                // Not-ready banner.
                if (notReadyCount > 0) {
                    // Shown only when at least one note is not ready. For example, 2 not-ready
                    // notes out of 5 puts 2 in the message.
                    InfoBanner(
                        "${fa(notReadyCount)} یادداشت هنوز آماده نیست و منتشر نمی‌شود. برای انتشار همه، تا آماده‌شدن آن‌ها صبر کنید.",
                        isError = true,
                    )
                }
            }

            // Stays visible until the next publish attempt clears it, whether that attempt comes
            // from the first publish or from an update.
            error.value?.let { InfoBanner(it, isError = true) }

            // Publisher name.
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("نام منتشرکننده (اختیاری)", color = DirD.ink3, style = AppType.chip,
                    fontSize = 11.5.sp)
                Box(
                    Modifier.fillMaxWidth()
                        .background(DirD.surface2, Shapes.md)
                        .border(1.dp, DirD.line, Shapes.md)
                        .padding(horizontal = 13.dp, vertical = 12.dp)
                ) {
                    // `Box` stacks its children, so this placeholder is drawn under the text
                    // field. It appears only while the name is empty.
                    if (name.value.isEmpty()) {
                        Text("مثلا نام شما یا صفحه‌تان", color = DirD.ink3,
                            style = AppType.snippet.copy(fontSize = 12.sp))
                    }
                    // With `singleLine`, Enter cannot insert line breaks into the publisher name.
                    BasicTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        singleLine = true,
                        textStyle = AppType.body.copy(color = DirD.ink),
                        cursorBrush = SolidColor(DirD.accent),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            // Reading the state into a local makes `url` smart-cast to non-null in the else
            // branch. The copy, share and update lambdas then all use this one value.
            val url = shareUrl.value
            if (url == null) {
                // Pre-publish: single primary publish action.
                AppButton(if (busy.value) "در حال انتشار…" else "انتشار",
                    Modifier.fillMaxWidth(), kind = BtnKind.Primary,
                    enabled = !busy.value,
                    onClick = { publish() })
            } else {
                // Post-publish: the public link and its actions.
                Row(
                    Modifier.fillMaxWidth()
                        .background(DirD.surface2, Shapes.md)
                        .border(1.dp, DirD.line, Shapes.md)
                        .padding(horizontal = 13.dp, vertical = 12.dp)
                ) {
                    // Forces left-to-right layout for the URL alone, so the address reads in order
                    // whatever direction the surrounding layout uses.
                    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                        Text(url, color = DirD.ink, style = AppType.body)
                    }
                }
                PublicShareButton(url, onShare)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Calls `onCopy` first, then bumps the counter to start the timed
                    // confirmation.
                    AppButton(if (justCopied.value) "کپی شد" else "کپی لینک",
                        Modifier.weight(1f), kind = BtnKind.Primary,
                        icon = if (justCopied.value) AppIcons.check else AppIcons.copy,
                        onClick = { onCopy(url); copyNonce.intValue++ })
                    // Update reuses `publish()` with the current name field. While busy, the click
                    // modifier is replaced by a plain `Modifier` and a spinner is shown, so the
                    // area cannot be tapped. A failed update sets the error banner and keeps the
                    // existing link.
                    val updating = busy.value
                    Box(
                        Modifier.weight(1f)
                            .then(if (updating) Modifier else Modifier.clickable {
                                publish()
                            }),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (updating) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp),
                                color = DirD.accent, strokeWidth = 2.dp)
                        } else {
                            Text("به‌روزرسانی نسخه‌ی منتشرشده", color = DirD.accent,
                                style = AppType.button.copy(fontSize = 13.sp), textAlign = TextAlign.Center)
                        }
                    }
                }
                // Unpublish
                Row(
                    Modifier.fillMaxWidth().height(1.dp).background(DirD.line),
                ) {}
                // The whole row is the tap target. Unpublishing runs immediately through
                // `dismiss`, with no confirmation step in this composable.
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { dismiss(onUnpublish) }
                        .padding(top = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The `fail` colour marks this as the destructive action. The second text
                    // explains that the collection's page will be removed.
                    Text("لغو انتشار", color = DirD.fail, style = AppType.noteTitle)
                    Text("صفحه‌ی مجموعه حذف می‌شود.", color = DirD.ink2,
                        style = AppType.snippet.copy(fontSize = 11.5.sp))
                }
            }
        }
    }
}
