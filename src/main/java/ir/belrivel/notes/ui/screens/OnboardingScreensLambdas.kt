/*
 * Holds ready-made composable lambdas as top-level values. Each one wraps a single UI call with
 * fixed Persian sample text or arguments, so it can be passed as slot content or used as a preview
 * body. The ColumnScope and RowScope receivers mean these lambdas can only run inside a Column or
 * a Row. @JvmSynthetic hides every value from Java callers.
 */
package ir.belrivel.notes.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.BarSpacer
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD

/**
 * Passes an empty onGo, so the welcome action does nothing here.
 */
@JvmSynthetic
internal val welcomeScreenContent: @Composable () -> Unit = @Composable { OnbWelcomeScreen(onGo = {}) }

@JvmSynthetic
internal val demoChip: @Composable () -> Unit = @Composable {
    Chip("نمونه‌ی نمایشی", kind = ChipKind.Accent, fontSize = 11.sp)
}

@JvmSynthetic
internal val barSpacer: @Composable () -> Unit = @Composable {
    BarSpacer()
}

@JvmSynthetic
internal val summarySection: @Composable ColumnScope.() -> Unit = @Composable {
    Text("تیم اولویت‌های هفته را مرور کرد و وظایف میان اعضا تقسیم شد؛ تمرکز روی آماده‌سازی ارائه‌ی مشتری قرار گرفت.",
        style = AppType.body, color = DirD.ink2)
}

/**
 * Emits two fixed checklist rows, stacked by the enclosing Column.
 */
@JvmSynthetic
internal val tasksSection: @Composable ColumnScope.() -> Unit = @Composable {
    ChecklistItemRow("آماده‌سازی ارائه تا چهارشنبه")
    ChecklistItemRow("جمع‌آوری بازخورد مشتری")
}

@JvmSynthetic
internal val actionBarButton: @Composable RowScope.() -> Unit = @Composable {
    // weight(1f) needs the RowScope receiver and lets the button take the row's leftover width.
    AppButton("اولین یادداشت خودت را بساز", Modifier.weight(1f), BtnKind.Primary, enabled = true)
}

/**
 * Unlike welcomeScreenContent, this uses all of OnbWelcomeScreen's default arguments.
 */
@JvmSynthetic
internal val welcomeScreenPreview: @Composable () -> Unit = @Composable { OnbWelcomeScreen() }
