package ir.belrivel.notes.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.HomeIndicator
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes

// Onboarding / intro cover. The start button ("شروع") calls `onFinish`;
// the login link in the top row calls `onLogin`.
@Composable
fun OnboardingScreen(onFinish: () -> Unit, onLogin: () -> Unit) {
    Column(Modifier.fillMaxSize().background(DirD.bg), verticalArrangement = Arrangement.Top) {
        StatusBar()
        LoginTopRow(
            modifier = Modifier.padding(horizontal = Dimens.pad - 4.dp, vertical = 4.dp),
            onClick = {
                // Each exit from this screen records one analytics event before navigating.
                PostHogAnalytics.onboardingLoginTapped(
                    trigger = "intro",
                    stepIndex = 0,
                )
                onLogin()
            },
        )
        // weight(1f) gives this column all height left over after the status bar, the login row,
        // the button and the indicator. That keeps the start button at the bottom, and spacedBy
        // with CenterVertically centres the three items as one block.
        Column(
            Modifier.weight(1f).fillMaxWidth().padding(horizontal = Dimens.pad, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                Modifier.size(80.dp).clip(CircleShape).background(DirD.accentWeak, CircleShape),
                contentAlignment = Alignment.Center,
            ) { AppIcon(AppIcons.mic, 34.dp, DirD.accent) }
            Text(
                "دقیق‌ترین متن فارسی\nاز صدای شما",
                color = DirD.ink, textAlign = TextAlign.Center,
                style = AppType.xl.copy(fontSize = 24.sp, lineHeight = 36.sp),
            )
            Text(
                "ضبط کن یا فایل بفرست. آواژه متن کامل، خلاصه و فهرست کارها را می‌سازد.",
                modifier = Modifier.widthIn(max = 320.dp),
                color = DirD.ink2, textAlign = TextAlign.Center,
                style = AppType.body.copy(fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 28.sp),
            )
            Text(
                "✓ ساخته‌شده برای فارسی",
                Modifier.clip(Shapes.pill).background(DirD.okWeak, Shapes.pill)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = DirD.ok,
                softWrap = false,
                maxLines = 1,
                style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            )
        }
        Column(Modifier.fillMaxWidth().padding(start = Dimens.pad, top = 0.dp, end = Dimens.pad, bottom = 10.dp)) {
            AppButton("شروع", Modifier.fillMaxWidth(), BtnKind.Primary, block = true) {
                // The completion event is sent before onFinish, matching the login path, so it is
                // recorded before navigation leaves this screen.
                PostHogAnalytics.onboardingCompleted(stepIndex = 0)
                onFinish()
            }
        }
        HomeIndicator()
    }
}

@Composable
fun LoginTopRow(modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Arrangement.End follows the layout direction, so under right-to-left layout the login link
    // sits at the left edge.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        LoginTextButton(onClick)
    }
}

@Composable
fun LoginTextButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The clip comes before clickable so the press ripple is bounded by the rounded corners. The
    // padding comes after it, so the padded area around the text is also tappable.
    Text(
        "ورود",
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = DirD.accent,
        softWrap = false,
        maxLines = 1,
        style = AppType.sm.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
    )
}
