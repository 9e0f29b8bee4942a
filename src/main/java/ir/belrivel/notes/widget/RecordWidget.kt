package ir.belrivel.notes.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import ir.belrivel.notes.MainActivity
import ir.belrivel.notes.R
import ir.belrivel.notes.recording.RecordTrampolineActivity
import java.util.Locale

/**
 * Home-screen recorder widget with two looks:
 *  - idle → a "ضبط صدا" chip; tapping it starts recording through [RecordTrampolineActivity]
 *  - recording → stop icon and the elapsed time in Persian digits; tapping opens the app with REVIEW_RECORDING
 */
class RecordWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The store is fetched once per provideGlance call, not on every recomposition.
        val store = RecordWidgetState.store(context)
        provideContent {
            // Starting from null means the first frame, drawn before the store emits, shows the
            // idle look with zero elapsed.
            val prefs = store.data.collectAsState(initial = null).value
            // A missing key counts as not recording, so a fresh or cleared store shows the idle
            // chip.
            val isRecording = prefs?.get(RecordWidgetState.KEY_IS_RECORDING) ?: false
            val elapsed = prefs?.get(RecordWidgetState.KEY_ELAPSED) ?: 0
            WidgetContent(context, isRecording, elapsed)
        }
    }

    @Composable
    private fun WidgetContent(context: Context, isRecording: Boolean, elapsed: Int) {
        // While idle a tap goes to the trampoline to start recording; while recording it opens the app.
        val tap = if (isRecording) {
            Intent(context, MainActivity::class.java).setAction(MainActivity.ACTION_REVIEW_RECORDING)
        } else {
            Intent(context, RecordTrampolineActivity::class.java)
        }
        val tapAction = actionStartActivity(tap)
        // Attaching clickable to the full-size root makes the whole widget one tap target, and the
        // background drawable switches with the state.
        val base = GlanceModifier
            .fillMaxSize()
            .background(ImageProvider(if (isRecording) R.drawable.widget_bg_recording else R.drawable.widget_bg_idle))
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .clickable(tapAction)

        Box(modifier = base, contentAlignment = Alignment.Center) {
            if (isRecording) RecordingState(elapsed) else IdleState(context)
        }
    }

    /** Idle look: mic icon on an accent circle and a label in the accent color. */
    @Composable
    private fun IdleState(context: Context) {
        // The accent is read from resources on each composition, so it follows the current
        // configuration.
        val accent = Color(ContextCompat.getColor(context, R.color.notification_accent))
        Row(
            modifier = GlanceModifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircleIcon(R.drawable.circle_accent, R.drawable.ic_notification_mic, White)
            Spacer(modifier = GlanceModifier.width(12.dp))
            Text(
                "ضبط صدا",
                style = TextStyle(color = ColorProvider(accent), fontSize = 16.sp, fontWeight = FontWeight.Medium),
            )
        }
    }

    /** Recording look: stop icon, then the elapsed time above a tap hint. */
    @Composable
    private fun RecordingState(elapsed: Int) {
        Row(
            modifier = GlanceModifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No tint here so the stop glyph keeps its own colors on the white circle. The idle
            // icon is tinted white instead.
            CircleIcon(R.drawable.circle_white, R.drawable.ic_stop_square, tint = null)
            Spacer(modifier = GlanceModifier.width(12.dp))
            Column() {
                Text(
                    faDigits(formatElapsed(elapsed)),
                    style = TextStyle(color = ColorProvider(White), fontSize = 19.sp, fontWeight = FontWeight.Bold),
                )
                Text(
                    "برای توقف ضربه بزنید",
                    style = TextStyle(color = ColorProvider(WhiteDim), fontSize = 11.sp),
                )
            }
        }
    }

    /**
     * A 46dp circle whose backdrop is the [bgRes] drawable, with the [iconRes] glyph centered at 22dp.
     * [tint] colors the glyph via a ColorFilter; pass null to keep the glyph's own colors.
     */
    @Composable
    private fun CircleIcon(bgRes: Int, iconRes: Int, tint: Color?) {
        val base = GlanceModifier
            .size(46.dp)
            .background(ImageProvider(bgRes))
        Box(modifier = base, contentAlignment = Alignment.Center) {
            // The description is null because the text beside the icon carries the meaning.
            Image(
                provider = ImageProvider(iconRes),
                contentDescription = null,
                modifier = GlanceModifier.size(22.dp),
                colorFilter = tint?.let { ColorFilter.tint(ColorProvider(it)) },
            )
        }
    }

    /** Elapsed seconds as MM:SS. */
    private fun formatElapsed(sec: Int): String {
        val m = sec / 60
        val s = sec % 60
        // Locale.US keeps the digits ASCII, which faDigits needs in order to map them. Minutes are
        // not capped at 59, so 3725 seconds gives 62:05.
        return String.format(Locale.US, "%02d:%02d", m, s)
    }

    /** Replaces ASCII digits with Persian digits. */
    private fun faDigits(s: String): String {
        val fa = "۰۱۲۳۴۵۶۷۸۹"
        val sb = StringBuilder()
        // c - '0' turns '0'..'9' into index 0..9 of fa. The colon and any other character pass
        // through unchanged, so "02:05" keeps its separator.
        for (c in s) sb.append(if (c in '0'..'9') fa[c - '0'] else c)
        return sb.toString()
    }

    companion object {
        // Text colors: pure white and its translucent variant.
        private val White = Color(0xFFFFFFFF)
        private val WhiteDim = Color(0xCCFFFFFF)
    }
}
