/*
 * Pairs a block id with a text selection range.
 */
package ir.belrivel.notes.ui.editor

import androidx.compose.ui.text.TextRange

data class FocusRequest(val id: Long, val selection: TextRange)
