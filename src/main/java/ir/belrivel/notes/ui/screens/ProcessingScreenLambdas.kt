/*
 * Preview lambda that renders ProcessingScreen using only its default arguments.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable

@JvmSynthetic
internal val processingScreenPreview: @Composable () -> Unit = @Composable { ProcessingScreen() }
