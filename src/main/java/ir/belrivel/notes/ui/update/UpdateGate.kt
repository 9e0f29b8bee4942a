/*
 * Fetches the server's app version info on a background IO scope and publishes it as an
 * UpdateState flow. "force" and "soft" map to the matching states carrying an UpdateInfo, and any
 * other value maps to None.
 */
package ir.belrivel.notes.ui.update

import ir.belrivel.notes.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class UpdateGate(
    private val api: ApiClient = ApiClient(),
) {
    /**
     * SupervisorJob keeps one failed check from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val mutex = Mutex()
    private val _state = MutableStateFlow<UpdateState>(UpdateState.None)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    fun check() {
        scope.launch {
            // The lock stops concurrent check() calls from running the request and the state write
            // at the same time.
            mutex.lock()
            try {
                // A thrown error or a null response leaves the previous state unchanged; the
                // finally block still releases the lock.
                val v = runCatching { api.appVersion() }.getOrNull() ?: return@launch
                val info = UpdateInfo(v.latestVersion, v.latestBuild, v.message, v.apkUrl, v.apkSha256)
                _state.value = when (v.update) {
                    "force" -> UpdateState.Force(info)
                    "soft" -> UpdateState.Soft(info)
                    else -> UpdateState.None
                }
            } finally {
                mutex.unlock()
            }
        }
    }
}
