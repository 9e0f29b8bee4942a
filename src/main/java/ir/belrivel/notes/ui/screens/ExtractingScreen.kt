/*
 * Shows full-screen progress while imported audio is prepared. When progress is known it draws a
 * determinate bar with a percent label, and when it is null it draws a swaying bar. A ghost cancel
 * button and the system back both go through onCancel.
 */
package ir.belrivel.notes.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.CircleTone
import ir.belrivel.notes.ui.components.ProgressBar
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.components.StatusCircle
import ir.belrivel.notes.ui.components.SwayBar
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.fa

/**
 * Preparing an imported file: the audio track of a video being extracted (or re-encoded, or the
 * file copied in). [progress] is 0..1, or null while unknown (then the bar sways); [sub] says
 * which step runs. Cancel and the system back both run [onCancel].
 */
@Composable
fun ExtractingScreen(
    progress: Float?,
    sub: String = "در حال جدا کردن صدای ویدیو…",
    onCancel: () -> Unit,
) {
    // Registered for as long as the screen is composed, so back never leaves the screen without
    // running onCancel.
    BackHandler(onBack = onCancel)
    Column(Modifier.fillMaxSize().background(DirD.bg)) {
        StatusBar()
        Column(
            Modifier.weight(1f).fillMaxWidth().navigationBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        ) {
            StatusCircle(AppIcons.audio, CircleTone.Accent, size = 24.dp)
            Text("آماده‌سازی صدا", style = ResultTitle, color = DirD.ink, textAlign = TextAlign.Center)
            Text(sub, style = AppType.sm, color = DirD.ink2, textAlign = TextAlign.Center)
            // The bar and the button share one width rule, so they match in width, capped at
            // ResultMaxWidth.
            val contentWidth = Modifier.widthIn(max = ResultMaxWidth).fillMaxWidth()
            if (progress != null) {
                ProgressBar(progress, contentWidth)
                // The fraction becomes a whole percent by truncation and is then clamped: 0.456
                // shows 45, and an overshoot such as 1.03 shows 100.
                Text("${fa((progress * 100).toInt().coerceIn(0, 100))}٪", style = AppType.xs, color = DirD.ink3)
            } else {
                SwayBar(contentWidth)
            }
            // Extra top padding sets the button apart from the bar, on top of the column's 14dp
            // spacing.
            AppButton("انصراف", contentWidth.padding(top = 8.dp), kind = BtnKind.Ghost) { onCancel() }
        }
    }
}
