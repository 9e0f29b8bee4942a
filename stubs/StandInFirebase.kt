// STAND-IN: the push service (Firebase Cloud Messaging) can't be had here, and the build has no
// Firebase project settings. This gives the process a FirebaseApp with stand-in options, so the
// app's FirebaseMessaging calls run; the token request fails as on a device without Play
// Services, which the app logs and goes on. Not part of the app: compiled with the tests.
package ir.belrivel.notes.stubs

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

object StandInFirebase {
    fun init(context: Context) {
        if (FirebaseApp.getApps(context).isNotEmpty()) return
        FirebaseApp.initializeApp(
            context,
            FirebaseOptions.Builder().setApplicationId("1:0:android:0").setProjectId("stand-in").setApiKey("stand-in").build(),
        )
    }
}
