/*
 * Holds a row-scoped composable lambda that draws the copy icon from AppIcons at 18 dp, tinted
 * DirD.ink3.
 */
package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import ir.belrivel.notes.ui.theme.DirD

internal object CopyRowIcon {

    val content: @Composable RowScope.() -> Unit = {
        AppIcon(AppIcons.copy, 18.dp, DirD.ink3)
    }
}
