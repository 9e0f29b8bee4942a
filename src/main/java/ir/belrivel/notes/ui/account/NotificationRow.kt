/*
 * Shows a notification row whose switch mirrors whether the system currently lets this app post
 * notifications; the row never changes that setting itself. A tap sends the user to the system's
 * per-app notification screen. The state is read again each time the screen resumes, so a change
 * made there shows when the user comes back.
 */
package ir.belrivel.notes.ui.account

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import ir.belrivel.notes.ui.components.templates.TasksSwitch
import ir.belrivel.notes.ui.theme.DirD

/**
 * Notification toggle row: the switch shows whether the system lets the app post notifications;
 * a tap opens the app's notification settings, and the state is read again on return.
 */
@Composable
fun NotificationRow(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The first read covers the first composition, before any resume callback has run.
    var enabled by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    LifecycleResumeEffect(Unit) {
        enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // Nothing needs undoing on pause; the effect exists only for its resume side.
        onPauseOrDispose {}
    }
    Row(
        modifier
            .clickable {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                // Any failure to start the settings screen is swallowed, so the tap then does
                // nothing.
                runCatching { context.startActivity(intent) }
            }
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("اعلان‌ها", color = DirD.ink, style = AccountRowLabel, softWrap = false, maxLines = 1)
        // No change handler is passed; the switch only reflects state, and the row's click is what
        // acts.
        TasksSwitch(checked = enabled)
    }
}
