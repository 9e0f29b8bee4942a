/*
 * Holds the newest profile in a StateFlow that starts at null, and counts apply calls. A StateFlow
 * skips a value equal to its current one, but applied still grows on each call.
 */
package ir.belrivel.notes.ui.capture

import ir.belrivel.notes.net.ApiClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// holds the latest profile; `applied` counts every apply call
class ProfileState {
    private val _me = MutableStateFlow<ApiClient.Me?>(null)
    val me: StateFlow<ApiClient.Me?> = _me.asStateFlow()
    private var _applied = 0L
    val applied: Long get() = _applied

    fun apply(profile: ApiClient.Me) {
        _me.value = profile
        _applied += 1
    }
}
