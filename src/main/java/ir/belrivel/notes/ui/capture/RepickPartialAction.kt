package ir.belrivel.notes.ui.capture

import android.app.Application
import android.net.Uri
import ir.belrivel.notes.data.Note
import ir.belrivel.notes.data.Partial
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds the missing tail of [partial] from the re-picked [uri] on IO; on a
 * successful hold continues the partial, otherwise passes the outcome to [onDone].
 */
internal class RepickPartialAction(
    private val onDone: (PartialOutcome) -> Unit,
    private val viewModel: CaptureViewModel,
    private val note: Note,
    private val app: Application,
    private val uri: Uri,
    private val partial: Partial,
) {
    suspend operator fun invoke() {
        // The copy, duration check and hold all run off the main thread.
        val outcome = withContext(Dispatchers.IO) {
            RepickPartialHold(viewModel, app, uri, partial, note).invoke()
        }
        // Null means the tail was held, so the partial continues with the same onDone; any other
        // outcome ends here.
        if (outcome != null) onDone(outcome) else viewModel.continuePartial(note, onDone, false)
    }
}
