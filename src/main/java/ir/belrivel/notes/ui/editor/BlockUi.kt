/*
 * Holds editor state for one block as Compose state, so reassigning the block or text value
 * triggers recomposition.
 */
package ir.belrivel.notes.ui.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue

class BlockUi(block: NoteBlock, text: String) {
    /**
     * Fixed at construction; reassigning block later does not change it.
     */
    val id: Long = block.id
    var block by mutableStateOf(block)
    var value by mutableStateOf(TextFieldValue(text))
    val focus = FocusRequester()
}
