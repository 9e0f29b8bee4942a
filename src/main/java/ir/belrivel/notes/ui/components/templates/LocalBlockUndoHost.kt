package ir.belrivel.notes.ui.components.templates

import androidx.compose.runtime.compositionLocalOf

/**
 * The undo host the block editor reports removals to; the sheet around the form provides it and
 * shows its [BlockUndoSnackbar]. Without a provider each read gets a fresh host that no snackbar
 * shows.
 */
val LocalBlockUndoHost = compositionLocalOf { BlockUndoHost() }
