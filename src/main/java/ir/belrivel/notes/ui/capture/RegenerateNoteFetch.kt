/*
 * Fetches the note with this id through the view model's API client.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.data.Note

internal class RegenerateNoteFetch(private val viewModel: CaptureViewModel, private val id: String) {
    suspend operator fun invoke(): Note {
        return viewModel.api.getNote(id)
    }
}
