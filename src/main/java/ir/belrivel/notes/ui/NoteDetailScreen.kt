package ir.belrivel.notes.ui

import androidx.compose.runtime.Composable
import ir.belrivel.notes.ui.capture.CaptureViewModel

/** A note's page. */
@Composable
fun NoteDetailScreen(vm: CaptureViewModel, noteId: String, onBack: () -> Unit) {
}
