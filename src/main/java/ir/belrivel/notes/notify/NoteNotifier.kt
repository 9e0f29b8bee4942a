/*
 * Turns a note status into one high-priority notification per note, or into nothing. post first
 * gets a heading from headingFor. It stops if there is no heading or if notifications are
 * disabled, and only then creates the channel and builds the notification. Both the tap intent's
 * request code and the notify id come from noteId.hashCode(). Posting again for the same note
 * therefore replaces that note's notification and its tap target. On the lock screen the public
 * version shows only the heading, never the note title.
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
import ir.belrivel.notes.data.NoteStatus

/**
 * Builds the per-note notifications: one per note, keyed by the note id,
 * opening that note when tapped.
 */
object NoteNotifier {

    /**
     * On Android O and later, notification settings belong to this channel id, so renaming it
     * creates a fresh channel and leaves the old one and its user settings behind.
     */
    private const val CHANNEL_ID = "avaje_note_ready"

    /**
     * The notification's first line for the given status, or `null` when the
     * status gets no notification.
     */
    fun headingFor(status: NoteStatus): String? = when (status) {
        NoteStatus.Ready -> "یادداشت شما آماده شد"
        NoteStatus.Empty -> "صدایی برای تبدیل به متن پیدا نشد"
        NoteStatus.Failed -> "یادداشت پردازش نشد"
        else -> null
    }

    fun post(context: Context, noteId: String, noteTitle: String, status: NoteStatus) {
        // Any status other than Ready, Empty or Failed maps to null, so no notification is posted.
        val heading = headingFor(status) ?: return
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        ensureChannel(context)

        val accent = ContextCompat.getColor(context, R.color.notification_accent)

        // Intent equality ignores extras, so one shared request code would let every note share
        // one PendingIntent, and FLAG_UPDATE_CURRENT would point them all at the last note id. Two
        // ids with equal hash codes share both the intent and the notification slot.
        val open = PendingIntent.getActivity(
            context,
            noteId.hashCode(),
            Intent(context, MainActivity::class.java)
                .setAction(MainActivity.ACTION_OPEN_NOTE)
                .putExtra(MainActivity.EXTRA_OPEN_NOTE_ID, noteId)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Kept as a builder rather than built at once, because the text and style are added only
        // for a non-blank title.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_note)
            .setColor(accent)
            .setContentTitle(heading)
            .setContentIntent(open)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_notification_note)
                    .setColor(accent)
                    .setContentTitle(heading)
                    .build(),
            )
        // For a blank title the notification has just the heading and no expanded style.
        if (noteTitle.isNotBlank()) {
            notification.setContentText(noteTitle)
            notification.setStyle(
                NotificationCompat.BigTextStyle()
                    .setBigContentTitle(heading)
                    .bigText(noteTitle),
            )
        }
        try {
            // Example: a Failed push after a Ready push for the same note replaces the Ready
            // notification instead of adding a second one.
            manager.notify(noteId.hashCode(), notification.build())
        } catch (_: SecurityException) {
            // Notification permission missing; the notification is dropped.
        }
    }

    private fun ensureChannel(context: Context) {
        // Channels exist only from API 26. Calling create again with an existing id updates the
        // name and description but keeps the importance the user chose.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "یادداشت\u200cهای آماده",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            setDescription("وقتی یادداشت صوتی\u200cات آماده یا پردازشش تمام می\u200cشود")
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }
}
