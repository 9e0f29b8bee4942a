package ir.belrivel.notes.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

/**
 * Moves focus to the title field and shows the software keyboard, if one is available.
 */
internal suspend fun requestTitleFocus(titleFocus: FocusRequester, keyboard: SoftwareKeyboardController?) {
    titleFocus.requestFocus()
    // The keyboard is null when no controller exists; focus is still requested.
    keyboard?.show()
}
