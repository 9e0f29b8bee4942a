/*
 * Renders the update screen's controls, choosing between a store-only fallback and an in-app
 * download-and-install flow driven by ApkUpdater. When self-update is possible, the updater's
 * state stream is collected and each state value picks which progress bar, status text and buttons
 * appear. Button taps call back into the updater (start, retry, install, permission settings), and
 * the updater publishes a new state that recomposes this area. DownloadProgressBar turns an
 * integer percent into an animated fill fraction.
 */
package ir.belrivel.notes.ui.update

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.update.ApkUpdater
import ir.belrivel.notes.util.fa

/**
 * The action area of the update screen.
 *
 * Without a usable [ApkUpdater] it shows a single store button; otherwise it is driven by
 * [ApkUpdater]'s state machine (download, permission, install, retry).
 */
@Composable
fun UpdateActionArea(
    info: UpdateInfo,
    updater: ApkUpdater?,
    force: Boolean,
    modifier: Modifier = Modifier,
) {
    // Read during composition so the click lambdas below can use it, since they run outside
    // composition where LocalContext cannot be read.
    val context = LocalContext.current

    // No self-update available: one plain button that opens the store listing.
    if (updater == null || !updater.canSelfUpdate(info)) {
        // The caller's modifier is applied here in the fallback path and to the Column in the
        // self-update path, never to the inner buttons.
        UpdatePrimaryButton(
            label = StoreUpdate.buttonLabel,
            onClick = { StoreUpdate.openStore(context) },
            modifier = modifier,

            )
        // Returning early means the fallback path never logs the prompt event and never subscribes
        // to the updater's state.
        return
    }

    // Self-update flow: report that the direct-update prompt was shown.
    LaunchedEffect(info.latestBuild) {
        // Keyed on latestBuild, so recompositions do not repeat the event; it fires again only
        // when the build changes or this area re-enters composition.
        PostHogAnalytics.directUpdatePrompted(info.latestBuild, force)
    }

    // Each new state from the updater recomposes the Column, swapping the content shown below.
    val state = updater.state.collectAsState()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (val s = state.value) {
            is ApkUpdater.State.Idle -> {
                // Same label as the store button, but in this state the tap starts the in-app
                // download instead of opening the store.
                UpdatePrimaryButton(
                    label = StoreUpdate.buttonLabel,
                    onClick = { updater.start(info) },
                )
            }

            is ApkUpdater.State.Downloading -> {
                // The bar is drawn even when the percent is negative, which it treats as an empty
                // track.
                DownloadProgressBar(percent = s.percent)

                // Zero and positive values show the number, so 0 still reads as 0 percent; any
                // negative percent drops the number and leaves only the downloading text.
                val statusBody = if (s.percent >= 0) {
                    "در حال دانلود... ${fa("${s.percent}٪")}"
                } else {
                    "در حال دانلود..."
                }
                Text(
                    text = statusBody,
                    style = AppType.sm,
                    color = DirD.ink2,
                    textAlign = TextAlign.Center,
                )
            }

            is ApkUpdater.State.AwaitingPermission -> {
                Text(
                    text = "برای نصب به‌روزرسانی، اجازه «نصب برنامه‌های ناشناس» برای آواژه لازم است. این اجازه فقط یک بار خواسته می‌شود.",
                    style = AppType.sm,
                    color = DirD.ink2,
                    textAlign = TextAlign.Center,
                )
                // The updater itself opens the system settings screen for the install permission.
                UpdatePrimaryButton(
                    label = "رفتن به تنظیمات",
                    onClick = { updater.openInstallPermissionSettings(context) },
                )
            }

            is ApkUpdater.State.ReadyToInstall -> {
                UpdatePrimaryButton(
                    label = "نصب نسخه جدید",
                    onClick = { updater.install(context) },
                )
            }

            is ApkUpdater.State.Failed -> {
                // The branches name every failure kind, so a new FailKind will not compile here
                // until it gets a message.
                val message = when (s.kind) {
                    ApkUpdater.FailKind.Network ->
                        "دانلود ناموفق بود. اتصال اینترنت را بررسی کنید و دوباره تلاش کنید."
                    ApkUpdater.FailKind.HashMismatch ->
                        "فایل دانلودشده سالم نبود. دوباره تلاش کنید."
                }
                Text(
                    text = message,
                    style = AppType.sm,
                    color = DirD.ink2,
                    textAlign = TextAlign.Center,
                )
                // Retry re-runs the updater with the same info, while the ghost button below
                // leaves the in-app flow for the store.
                UpdatePrimaryButton(
                    label = "تلاش دوباره",
                    onClick = { updater.retry(info) },
                )
                // Secondary ghost button: opens the store as a manual fallback.
                AppButton(
                    text = "دانلود از مرورگر",
                    onClick = { StoreUpdate.openStore(context) },
                    kind = BtnKind.Ghost,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** Download progress bar: a `surface2` track with an animated `accent` fill. */
@Composable
private fun DownloadProgressBar(percent: Int) {
    // Only positive percents produce a fill, for example 45 gives 0.45 and 0 or -1 give 0; each
    // change tweens over 320 ms, so a drop back to 0 also animates down.
    val fraction by animateFloatAsState(
        targetValue = if (percent > 0) percent / 100f else 0f,
        animationSpec = tween(durationMillis = 320, easing = FastOutSlowInEasing),
        label = "downloadProgress",
    )
    // Ten dp tall with a 5 dp corner radius, so the track's ends are fully rounded.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(10.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(DirD.surface2),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill is left out entirely while the animated fraction is zero.
        if (fraction > 0f) {
            // Clipped with the same 5 dp radius as the track, so the fill's leading edge is
            // rounded too.
            Box(
                modifier = Modifier
                    .fillMaxWidth(fraction)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(5.dp))
                    .background(DirD.accent),
            )
        }
    }
}
