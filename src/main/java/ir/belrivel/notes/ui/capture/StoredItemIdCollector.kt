package ir.belrivel.notes.ui.capture

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/** Clears the stored id whenever the capture state is anything other than Idle. */
internal class StoredItemIdCollector(private val stored: MutableStateFlow<String?>) : FlowCollector<CaptureState> {
    override suspend fun emit(value: CaptureState) {
        // Idle leaves the stored id as it is; every other state sets it to null.
        if (value !is CaptureState.Idle) stored.value = null
    }
}
