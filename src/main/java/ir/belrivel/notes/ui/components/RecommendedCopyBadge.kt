/*
 * Supplies a row-scoped lambda that passes a fixed label with DirD.accentWeak and DirD.accent
 * colours to OptionBadge.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import ir.belrivel.notes.ui.theme.DirD

internal object RecommendedCopyBadge {

    val content: @Composable RowScope.() -> Unit = {
        OptionBadge("پیشنهادی", DirD.accentWeak, DirD.accent)
    }
}
