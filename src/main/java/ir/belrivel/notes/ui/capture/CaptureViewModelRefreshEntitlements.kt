/*
 * Loads the current account through retryingRead, runs api.me() on the IO dispatcher, and passes
 * the result to applyMe.
 */
package ir.belrivel.notes.ui.capture

import android.app.Application
import ir.belrivel.notes.net.ApiException
import ir.belrivel.notes.net.NetworkInfo
import ir.belrivel.notes.net.Session
import ir.belrivel.notes.net.retryingRead
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CaptureViewModel.runRefreshEntitlements(force: Boolean) {
    // Unless forced, skips the request when offline and me already holds a value.
    if (!force && me.value != null && !NetworkInfo.isOnline(getApplication<Application>())) return
    try {
        applyMe(retryingRead(getApplication<Application>(), "refreshEntitlements") {
            withContext(Dispatchers.IO) { api.me() }
        })
    } catch (e: ApiException) {
        // A 401 signs the session out without setting _meError; other API errors are reported,
        // then flagged.
        if (e.httpStatus == 401) Session.signOut() else { reportApi(e, "refreshEntitlements"); _meError.value = true }
    } catch (e: Exception) {
        _meError.value = true
    }
}
