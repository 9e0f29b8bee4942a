package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.capture.CaptureViewModel

/** The tag list. */
@Composable
fun TagsIndexScreen(vm: CaptureViewModel, onBack: () -> Unit) {
}
