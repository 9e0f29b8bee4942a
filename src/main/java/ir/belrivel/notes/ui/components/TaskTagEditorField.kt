package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.util.mergeGoTags
import ir.belrivel.notes.util.visibleTags
import androidx.compose.ui.unit.dp

/**
 * The labelled tag field of a task: the editor shows only the visible tags, and each change is
 * merged back with the hidden go-tags of [tags] before [onChange].
 */
@Composable
fun TaskTagEditorField(tags: List<String>, suggestions: List<String>, onChange: (List<String>) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("برچسب\u200cها", color = FormLabelInk, fontSize = 12.sp, style = AppType.chip.copy(fontWeight = FontWeight.SemiBold))
        TagEditor(tags = visibleTags(tags), suggestions = suggestions, onChange = { onChange(mergeGoTags(it, tags)) })
    }
}
