package ir.belrivel.notes.ui.capture

import kotlinx.coroutines.flow.FlowCollector

/** Refreshes entitlements, notes, templates and collections when the flag turns true. */
internal class EntitlementCollector(private val model: CaptureViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only a true emission triggers the four refreshes; a false one does nothing.
        if (value) {
            model.refreshEntitlements()
            model.refreshNotes()
            model.refreshTemplates()
            model.refreshCollections()
        }
    }
}
