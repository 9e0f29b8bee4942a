package ir.belrivel.notes.obs

import io.sentry.Sentry

/** Reports failures the app did not expect to Sentry, tagged with the operation. */
object Telemetry {
    fun reportUnexpected(
        t: Throwable,
        op: String,
        noteId: String? = null,
        online: Boolean? = null,
        vpnActive: Boolean? = null,
    ) {
        Sentry.captureException(t) { scope ->
            scope.setTag("op", op)
            noteId?.let { scope.setTag("note_id", it) }
            online?.let { scope.setTag("online", it.toString()) }
            vpnActive?.let { scope.setTag("vpn_active", it.toString()) }
        }
    }
}
