package ir.belrivel.notes.notify

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.net.Session

/**
 * Registers this device's FCM token with the backend while the user is logged in.
 */
object PushRegistration {

    private const val TAG = "PushRegistration"

    /** Fetches the current token and syncs it. */
    fun register() {
        // While logged out, no token is fetched.
        if (!Session.loggedIn.value) return
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> registerToken(token) }
            .addOnFailureListener { e ->
                // No Play Services: push is unavailable.
                Log.w(TAG, "fcm token unavailable (no Play Services?)", e)
            }
    }

    /** Called by the messaging service whenever FCM rotates the token. */
    fun registerToken(token: String) {
        if (!Session.loggedIn.value) return
        // The network call runs off the calling thread. runCatching swallows any failure, and the
        // token is sent again on the next register() or rotation.
        Thread {
            runCatching { ApiClient().subscribePush(token) }
        }.start()
    }
}
