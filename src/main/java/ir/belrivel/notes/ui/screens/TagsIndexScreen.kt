/*
 * Lists every tag with its note and task counts from the view model's tagUsage flow, which is
 * refreshed once on entry. Tapping a row opens the tag's actions sheet. From there, rename opens a
 * name sheet and remove calls deleteTag. Four remembered values tie the sheets together:
 * actionsFor and renaming hold the tag each sheet is for, and saving and error carry the rename's
 * progress and failure text.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.capture.CaptureViewModel
import ir.belrivel.notes.ui.components.SubpageHeader
import ir.belrivel.notes.ui.components.TagActionsSheet
import ir.belrivel.notes.ui.components.TagNameSheet
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa

/** The tag list. */
@Composable
fun TagsIndexScreen(vm: CaptureViewModel, onBack: () -> Unit) {
    // Null until loaded, so the code below can tell "not loaded" apart from "no tags".
    val usage by vm.tagUsage.collectAsState()
    var actionsFor by remember { mutableStateOf<String?>(null) }
    var renaming by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs once, when the screen enters composition.
    LaunchedEffect(Unit) { vm.refreshTagUsage() }

    Column(Modifier.fillMaxSize().background(DirD.bg)) {
        SubpageHeader("برچسب‌ها", onBack)
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 8.dp).navigationBarsPadding(),
        ) {
            val tags = usage.orEmpty()
            // The empty message appears only after loading finds no tags. While usage is null,
            // neither the message nor the card is drawn.
            if (usage != null && tags.isEmpty()) Text("هنوز برچسبی نداری", Modifier.fillMaxWidth().padding(vertical = 40.dp), color = DirD.ink2, style = AppType.md)
            if (tags.isNotEmpty()) Column(
                Modifier.fillMaxWidth().clip(Shapes.card).background(DirD.surface, Shapes.card).border(1.dp, DirD.line, Shapes.card),
            ) {
                // A 1dp divider precedes every row except the first, so n tags draw n - 1 lines.
                tags.forEachIndexed { i, t ->
                    if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(DirD.line2))
                    Row(
                        Modifier.fillMaxWidth().clickable { actionsFor = t.name }.padding(horizontal = 14.dp, vertical = 13.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The name takes the free width and ends in an ellipsis, while the counts
                        // never wrap.
                        Text(t.name, Modifier.weight(1f), color = DirD.ink, style = AppType.md.copy(fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${fa(t.notes)} یادداشت · ${fa(t.tasks)} کار", color = DirD.ink2, style = AppType.xs.copy(fontSize = 11.5.sp), maxLines = 1, softWrap = false)
                    }
                }
            }
        }
    }

    // Edit clears any earlier error and opens the rename sheet. Remove calls deleteTag directly,
    // with no confirmation. Only dismissing clears actionsFor.
    actionsFor?.let { tag ->
        TagActionsSheet(
            tag,
            "تغییر نام",
            "حذف برچسب",
            onEdit = { error = null; renaming = tag },
            onRemove = { vm.deleteTag(tag) },
            onDismiss = { actionsFor = null },
        )
    }
    // The old name is the initial text, and all current tag names are offered as suggestions.
    // Saving sets saving and clears error before renameTag runs. Success clears saving and calls
    // the sheet's close. Failure clears saving and sets a fixed retry message, leaving the sheet
    // open.
    renaming?.let { tag ->
        TagNameSheet(
            title = "تغییر نام برچسب",
            initial = tag,
            suggestions = usage.orEmpty().map { it.name },
            saving = saving,
            error = error,
            onSave = { name, close ->
                saving = true
                error = null
                vm.renameTag(tag, name, onDone = { saving = false; close() }, onError = { saving = false; error = "ذخیره نشد. دوباره تلاش کنید." })
            },
            onDismiss = { renaming = null },
        )
    }
}
