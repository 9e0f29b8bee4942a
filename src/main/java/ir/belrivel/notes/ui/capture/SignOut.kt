package ir.belrivel.notes.ui.capture

/** Sign out of the current account. A best-effort push unsubscribe runs
 *  first and its failure is ignored; the logout result is returned. */
internal fun signOut(model: CaptureViewModel): Result<Unit> {
    // Catches every Throwable, so a failed unsubscribe never blocks the logout.
    try {
        model.api.unsubscribePush()
    } catch (_: Throwable) {
        /* best-effort */
    }
    return runCatching { model.api.logout() }
}
