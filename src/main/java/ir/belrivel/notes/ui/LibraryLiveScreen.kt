package ir.belrivel.notes.ui

import androidx.compose.runtime.Composable
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.capture.CaptureViewModel

/** The Library tab. */
@Composable
fun LibraryLiveScreen(
    vm: CaptureViewModel,
    onOpenNote: (String) -> Unit,
    onRecord: () -> Unit,
    onTasks: () -> Unit,
    onChat: () -> Unit,
    onAccount: () -> Unit,
    onOpenCollection: (ApiClient.Collection) -> Unit,
    onOpenCollections: () -> Unit,
) {
}
