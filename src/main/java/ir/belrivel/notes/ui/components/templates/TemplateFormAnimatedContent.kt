/*
 * Chooses between a read-only preview of template blocks and an editor built from the same form
 * value. Preview shows only when showPreview is true and blocks is non-null. Otherwise non-null
 * blocks give a block editor plus a style field, and null blocks give a free-prompt field plus a
 * text that sets confirmConvert. Every edit leaves as a copy of value passed to onChange, and no
 * local state is kept, so the caller must feed the new value back for any edit to appear.
 */
package ir.belrivel.notes.ui.components.templates

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.MAX_PROMPT
import ir.belrivel.notes.data.MAX_STYLE
import ir.belrivel.notes.data.TemplateBlock
import ir.belrivel.notes.data.TemplateFormValue
import ir.belrivel.notes.data.acceptsEdit
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

// Content of the template form's AnimatedContent: either the preview of the blocks,
// or the editor (block editor or free-prompt editor) followed by the settings.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnimatedContentScope.TemplateFormAnimatedContent(
    showPreview: Boolean,
    blocks: List<TemplateBlock>?,
    value: TemplateFormValue,
    onChange: (TemplateFormValue) -> Unit,
    presets: List<BlockPreset>,
    confirmConvert: MutableState<Boolean>,
) {
    // Both conditions are needed: with showPreview true but blocks null, the check fails and the
    // prompt editor is shown instead of an empty preview.
    if (showPreview && blocks != null) {
        // Background comes before padding in the chain, so the PreviewBg card fills the full width
        // and the 14dp inset lies inside it.
        TemplatePreview(blocks, Modifier.fillMaxWidth().background(PreviewBg, Shapes.card).padding(14.dp))
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Only nullness picks the branch, so an empty block list still gets the header, block
            // editor and style field.
            if (blocks != null) {
                Column {
                    // SpaceBetween spreads the header items across the row, and when they don't
                    // fit they wrap to new rows 2dp apart; sectionsHeader gets this FlowRow's
                    // scope as its receiver.
                    FlowRow(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) { TemplateFormHeader.sectionsHeader(this) }
                    // The callback swaps only blocks in a copy of value, so style, prompt and the
                    // settings fields carry through unchanged.
                    BlockListEditor(
                        blocks,
                        { bs: List<TemplateBlock> -> onChange(value.copy(blocks = bs)) },
                        presets,
                    )
                }
                Column {
                    // Title with a dimmed "(optional)" suffix
                    Text(
                        buildAnnotatedString {
                            append("\u0644\u062d\u0646 \u0648 \u0633\u0628\u06a9 ")
                            // The span sets only colour and weight, so the suffix keeps the
                            // SheetRowTitle size of the text before it.
                            withStyle(SpanStyle(color = DirD.ink3, fontWeight = FontWeight.Normal)) {
                                append("(\u0627\u062e\u062a\u06cc\u0627\u0631\u06cc)")
                            }
                        },
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = DirD.body,
                        style = SheetRowTitle,
                    )
                    SheetField(
                        value = value.style,
                        onValueChange = {
                            if (acceptsEdit(
                                    it,
                                    value.style,
                                    MAX_STYLE,
                                )
                            ) {
                                // The field shows value.style, so an edit that acceptsEdit rejects
                                // (checked against MAX_STYLE here) is dropped and the previous text stays
                                // on screen.
                                onChange(value.copy(style = it))
                            }
                        },
                        placeholder = "\u0645\u062b\u0644\u0627\u064b \u0631\u0633\u0645\u06cc \u0648 \u06a9\u0648\u062a\u0627\u0647\u061b \u0627\u0631\u0642\u0627\u0645 \u0628\u0627 \u0648\u0627\u062d\u062f \u062f\u0642\u06cc\u0642",
                        singleLine = false,
                    )
                }
            } else {
                // This branch runs when blocks is null, so the form edits value.prompt instead of
                // blocks and style.
                Column {
                    FieldTitle("\u062f\u0633\u062a\u0648\u0631 \u0633\u0627\u062e\u062a \u06cc\u0627\u062f\u062f\u0627\u0634\u062a")
                    // The outer bottom padding sits before background, so the 8dp gap stays
                    // outside the tinted box, while the later padding insets the text inside it.
                    Text(
                        "\u0627\u06cc\u0646 \u0642\u0627\u0644\u0628 \u0628\u0627 \u062f\u0633\u062a\u0648\u0631 \u0622\u0632\u0627\u062f \u0633\u0627\u062e\u062a\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a.",
                        modifier = Modifier
                            .padding(bottom = 8.dp)
                            .fillMaxWidth()
                            .background(DirD.accentWeak, RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = DirD.body,
                        style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 22.sp),
                    )
                    // Same gate as the style field, but acceptsEdit gets MAX_PROMPT for the prompt.
                    SheetField(
                        value = value.prompt,
                        onValueChange = {
                            if (acceptsEdit(
                                    it,
                                    value.prompt,
                                    MAX_PROMPT,
                                )
                            ) {
                                // Only prompt changes in the copy, and blocks stays untouched
                                // while in this branch.
                                onChange(value.copy(prompt = it))
                            }
                        },
                        placeholder = "",
                        singleLine = false,
                    )
                    // Clip comes before clickable so the press ripple keeps to the rounded shape,
                    // and the padding after clickable enlarges the tap area. The tap only sets
                    // confirmConvert to true; nothing here converts the template, so whoever holds
                    // that state must act on it. softWrap false with maxLines 1 keeps the label on
                    // a single line.
                    Text(
                        "\u0633\u0627\u062e\u062a\u0646 \u0628\u0627 \u0628\u062e\u0634\u200c\u0647\u0627",
                        modifier = Modifier.padding(top = 4.dp).clip(RoundedCornerShape(8.dp))
                            .clickable { confirmConvert.value = true }.padding(horizontal = 2.dp, vertical = 8.dp),
                        color = DirD.accent,
                        softWrap = false,
                        maxLines = 1,
                        style = AppType.sm.copy(fontSize = 13.5.sp, fontWeight = FontWeight.Bold),
                    )
                }
            }
            // Settings gets the same value and onChange in both editor branches, and it sits last
            // in the 16dp-spaced column, but it is absent while the preview shows.
            Settings(value, onChange)
        }
    }
}
