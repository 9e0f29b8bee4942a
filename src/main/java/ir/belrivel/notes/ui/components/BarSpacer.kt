package ir.belrivel.notes.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ir.belrivel.notes.ui.theme.Dimens

/** A fixed gap10 gap between the items of a bar, in either direction. */
@Composable
fun BarSpacer() {
    Spacer(Modifier.size(Dimens.gap10))
}
