/*
 * Waits for the in-flight job, if there is one, before refetching notes from the model.
 */
package ir.belrivel.notes.ui.capture

import kotlinx.coroutines.Job

internal class AfterTagChange(private val inFlight: Job?, private val model: CaptureViewModel) {
    suspend operator fun invoke() {
        inFlight?.join()
        model.fetchNotes()
    }
}
