package ir.belrivel.notes.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.PageHeaderButton

internal class LibraryLiveScreenHeaderActions(
    private val searchOpenDelegate: MutableState<Boolean>,
    private val filterOpenDelegate: MutableState<Boolean>,
    private val showChips: Boolean
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Both buttons show only while search is closed; the search button never closes it.
        if (!searchOpenDelegate.value) {
            PageHeaderButton(AppIcons.search, "جستجو", { searchOpenDelegate.value = true })
            PageHeaderButton(
                AppIcons.filter,
                "فیلتر",
                { filterOpenDelegate.value = !filterOpenDelegate.value },
                isOn = showChips
            )
        }
    }
}
