/*
 * Builds the row of chips that add sections to a template: one chip for each preset, then a dashed
 * chip for a custom section, all wrapping onto new lines as needed. Each click passes the current
 * blocks, the change callback and the shared open, focus and adding states to appendBlock,
 * together with a newly built block.
 */
package ir.belrivel.notes.ui.components.templates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.TemplateBlock
import ir.belrivel.notes.data.blockFromPreset
import ir.belrivel.notes.data.customBlock

@Composable
internal fun PresetChipRow(
    presets: List<BlockPreset>,
    blocks: List<TemplateBlock>,
    onChange: (List<TemplateBlock>) -> Unit,
    openId: MutableState<String?>, focusId: MutableState<String?>,
    adding: MutableState<Boolean>,
) {
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // Chips follow the order of presets. With an empty preset list, only the custom chip is
        // shown.
        for (p in presets) {
            AddChip(p.title, dashed = false, onClick = {
                appendBlock(blocks, onChange, openId, focusId, adding, blockFromPreset(p), custom = false)
            })
        }
        // The custom chip always comes last. It passes custom = true with customBlock(), where
        // preset chips pass false with blockFromPreset.
        AddChip("+ بخش دلخواه", dashed = true, onClick = {
            appendBlock(blocks, onChange, openId, focusId, adding, customBlock(), custom = true)
        })
    }
}
