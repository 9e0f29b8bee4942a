/*
 * Draws header buttons while search is closed: one sets the search flag, the other flips the
 * filter flag and shows as on when showChips is true. Both flags are MutableState objects held by
 * the caller.
 */
package ir.belrivel.notes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.PageHeaderButton

internal class LibraryLiveScreenHeaderActions(
    private val searchOpen: MutableState<Boolean>,
    private val filterOpen: MutableState<Boolean>,
    private val showChips: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // With search open, no buttons are drawn. This class only ever sets searchOpen to true.
        if (!searchOpen.value) {
            PageHeaderButton(AppIcons.search, "جستجو", { searchOpen.value = true })
            PageHeaderButton(
                AppIcons.filter,
                "فیلتر",
                { filterOpen.value = !filterOpen.value },
                isOn = showChips
            )
        }
    }
}
