package ir.belrivel.notes.ui.screens

import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.capture.CaptureViewModel

/** The Chat tab. */
@Composable
fun ChatScreen(vm: CaptureViewModel, onBack: () -> Unit) {
}
