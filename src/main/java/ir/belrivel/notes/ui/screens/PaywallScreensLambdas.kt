/*
 * Preview lambdas for the paywall and the purchase-success card, with fixed sample values and
 * empty callbacks.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ir.belrivel.notes.ui.theme.DirD

@JvmSynthetic
internal val paywallScreenPreview: @Composable () -> Unit = @Composable { PaywallScreen() }

@JvmSynthetic
internal val purchaseSuccessPreview: @Composable () -> Unit = @Composable {
    // fillMaxSize with the DirD.bg background makes the card fill the preview on the theme
    // background.
    PurchaseSuccessCard("بسته‌ی پرو فعال شد", remaining = 600, onDone = {},
        modifier = Modifier.fillMaxSize().background(DirD.bg))
}
