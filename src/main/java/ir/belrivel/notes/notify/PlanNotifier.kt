/*
 * Posts the plan-renewal reminder, whose body text is passed in by the caller. It uses its own
 * default-importance channel, separate from the note channel. The fixed notification id doubles as
 * the tap intent's request code, so each new reminder replaces the earlier one and its intent. A
 * tap opens the account action. Unlike note notifications there is no status gate, and on the lock
 * screen the public version hides the body.
 */
package ir.belrivel.notes.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ir.belrivel.notes.MainActivity
import ir.belrivel.notes.R

/**
 * Plan renewal reminder, on its own channel, opening the account screen
 * when tapped.
 */
object PlanNotifier {

    /**
     * Changing this id on Android O and later leaves the old channel, with its user settings,
     * orphaned.
     */
    private const val CHANNEL_ID = "avaje_plan_reminder"

    // One constant id for all plan reminders, so a newer reminder replaces the previous one.
    private const val NOTIFICATION_ID = 1001

    private const val HEADING = "یادآوری تمدید پلن"

    /**
     * The body is not checked, so an empty string still posts a reminder with only the heading
     * visible.
     */
    fun post(context: Context, body: String) {
        val manager = NotificationManagerCompat.from(context)
        // The check comes before ensureChannel, so with notifications disabled not even the
        // channel is created.
        if (!manager.areNotificationsEnabled()) return
        ensureChannel(context)

        val accent = ContextCompat.getColor(context, R.color.notification_accent)
        // The intent carries no extras, so reusing the fixed request code with FLAG_UPDATE_CURRENT
        // only refreshes the same account intent.
        val open = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            Intent(context, MainActivity::class.java)
                .setAction(MainActivity.ACTION_OPEN_ACCOUNT)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // BigTextStyle lets a body too long for one line expand instead of being cut off.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_note)
            .setColor(accent)
            .setContentTitle(HEADING)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_note)
                    .setColor(accent)
                    .setContentTitle(HEADING)
                    .build(),
            )
        try {
            manager.notify(NOTIFICATION_ID, notification.build())
        } catch (_: SecurityException) {
            // Notification permission missing; the notification is dropped.
        }
    }

    private fun ensureChannel(context: Context) {
        // Below API 26 channels do not exist. From API 26, re-creating the channel keeps the
        // importance the user has set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            HEADING,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            setDescription("وقتی پلن\u200cات نزدیک به پایان است")
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
