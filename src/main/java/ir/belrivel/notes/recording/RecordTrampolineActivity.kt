package ir.belrivel.notes.recording

import android.app.Activity
import android.os.Bundle

/** The widget's idle tap: starts recording, brings up the app, and closes itself. */
class RecordTrampolineActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!RecordingSession.active.value && !RecordingCoordinator.isActive) {
            startService(RecordingService.startIntent(this))
        }
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        finish()
    }
}
