package ir.belrivel.notes.widget

import androidx.compose.ui.unit.Dp

/**
 * Example: 16.dp is Dp(16f).
 */
internal val Int.dp: Dp get() = Dp(toFloat())
