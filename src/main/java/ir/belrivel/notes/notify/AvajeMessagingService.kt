package ir.belrivel.notes.notify

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ir.belrivel.notes.data.NoteStatus
import ir.belrivel.notes.util.AppForeground

/**
 * Receives Firebase Cloud Messaging traffic and turns note and plan pushes
 * into local notifications.
 */
class AvajeMessagingService : FirebaseMessagingService() {

    /**
     * FCM can rotate the token at any time; while logged out, registerToken drops it.
     */
    override fun onNewToken(token: String) {
        PushRegistration.registerToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing or unrecognised type is dropped without any notification.
        when (data["type"]) {
            "note_ready" -> handleNote(data, NoteStatus.Ready)
            "note_empty" -> handleNote(data, NoteStatus.Empty)
            "note_failed" -> handleNote(data, NoteStatus.Failed)
            // Expiring plan reminder; the text comes from the server as is.
            "plan_expiring" -> data["body"]?.let { PlanNotifier.post(applicationContext, it) }
            else -> Unit
        }
    }

    private fun handleNote(data: Map<String, String>, status: NoteStatus) {
        // No status-bar notification while the app is in the foreground.
        if (AppForeground.isForeground) return
        // A note push without note_id is dropped, since the id keys both the notification and its
        // tap target.
        val noteId = data["note_id"] ?: return
        NoteNotifier.post(applicationContext, noteId, data["title"].orEmpty(), status)
    }
}
