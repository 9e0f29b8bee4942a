/*
 * Opens a support channel's link in whichever app handles a view intent for it, and shows a toast
 * instead of crashing when no app can take it.
 */
package ir.belrivel.notes.ui.account

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.support.AppChannel
import ir.belrivel.notes.ui.components.Toaster

/** Opens [channel]'s link; [placement] tells analytics where it was opened from. */
fun launchChannel(activity: Activity, toaster: Toaster, channel: AppChannel, placement: String) {
    // This runs before the launch, so an open is counted even when no app can handle the link.
    PostHogAnalytics.channelOpened(channel.slug, placement)
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(channel.url)))
    } catch (_: ActivityNotFoundException) {
        toaster.show("برنامه‌ای برای باز کردن این لینک پیدا نشد", false)
    }
}
