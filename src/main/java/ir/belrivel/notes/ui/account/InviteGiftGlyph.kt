package ir.belrivel.notes.ui.account

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.theme.DirD

/** The gift glyph at the end of the invite row: inviting a friend earns minutes. */
@Composable
fun InviteGiftGlyph() {
    AppIcon(AppIcons.gift, 16.dp, DirD.accent)
}
