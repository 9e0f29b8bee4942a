/*
 * Preview lambda that renders RecordingScreen using only its default arguments.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable

@JvmSynthetic
internal val recordingScreenPreview: @Composable () -> Unit = @Composable { RecordingScreen() }
