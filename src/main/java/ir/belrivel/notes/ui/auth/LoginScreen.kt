/*
 * Renders a two-step phone sign-in flow driven by the `LoginViewModel` ui state. The phone step
 * requests a one-time code by SMS or by the "bale" channel. The code step verifies that code,
 * offers a resend after a countdown, or goes back to the phone step. All user actions go to the
 * view model; the composable keeps only two local flags, for the privacy page and the referral
 * field. `Field` and `ReferralField` are private inputs that share a framed, centered layout
 * forced to left-to-right.
 */
package ir.belrivel.notes.ui.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.posthog.android.replay.PostHogMaskModifier.postHogMask
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.editorFieldFrame
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.formatElapsed

@Composable
fun LoginScreen(model: LoginViewModel = viewModel()) {
    // `collectAsState` recomposes on every new ui emission. Its step, channel, busy, error and
    // resendIn values decide which controls show and whether they respond to taps.
    val ui by model.ui.collectAsState()
    val ctx = LocalContext.current
    // `rememberSaveable` keeps both flags across configuration changes, so an open privacy page or
    // an expanded referral field survives rotation.
    var showPrivacy by rememberSaveable { mutableStateOf(false) }
    var referralOpen by rememberSaveable { mutableStateOf(false) }
    // While waiting for a code sent by SMS, listen for it and fill it in.
    DisposableEffect(ui.step, ui.channel) {
        // The effect is keyed on step and channel, so changing either disposes the old retriever
        // and re-evaluates. Switching to "bale" or returning to the phone step closes the
        // retriever through `onDispose`. For every other combination `c` is null and disposal does
        // nothing.
        val c = if (ui.step == LoginStep.Code && ui.channel == "sms")
            OtpSmsRetriever.start(ctx) { model.setCode(it) }
        else null
        onDispose { c?.close() }
    }

    // The early return swaps the whole login layout for the privacy page. It comes after the
    // `DisposableEffect`, so the SMS listener stays active underneath. The `BackHandler` exists
    // only while the page shows, so system back closes the page instead of leaving the screen.
    if (showPrivacy) {
        BackHandler { showPrivacy = false }
        PrivacyScreen(onBack = { showPrivacy = false })
        return
    }

    // Padding by the union of system bars and the IME keeps the form above the keyboard. As a
    // result, `maxHeight` is the space left after those insets.
    BoxWithConstraints(Modifier.fillMaxSize().background(DirD.bg).windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.ime))) {
        // `heightIn(min = maxHeight)` makes the scrolling column at least as tall as the visible
        // area, so `SpaceBetween` can pin the notice to the bottom. When the content is taller
        // than that, the column simply scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(horizontal = Dimens.pad),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This zero-height first child gives `SpaceBetween` three children: empty top, form in
            // the middle, notice or spacer at the bottom.
            Spacer(Modifier.height(0.dp))

            Column(
                Modifier.fillMaxWidth().padding(vertical = 24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("آواژه", style = AppType.appTitle, color = DirD.accent)

                // Any step other than `Phone` falls through to the code-entry branch below.
                if (ui.step == LoginStep.Phone) {
                    Text("شماره موبایلت رو وارد کن", style = LinkText, color = DirD.ink)
                    // The keyboard Go action is guarded by `!ui.busy`, just like the button's
                    // `enabled` flag. Without the guard, the keyboard could fire a second
                    // `sendCode` while a request is still in flight.
                    Field(
                        value = ui.phone,
                        onValueChange = model::setPhone,
                        placeholder = "۰۹۱۲۳۴۵۶۷۸۹",
                        imeAction = ImeAction.Go,
                        onImeAction = { if (!ui.busy) model.sendCode("sms") },
                    )
                    // The field shows once it has been opened or whenever the code already has
                    // text, for example from restored state. Because `referralOpen` never resets
                    // here, clearing the text keeps the field visible.
                    if (referralOpen || ui.referralCode.isNotEmpty()) {
                        ReferralField(ui.referralCode, model::setReferralCode)
                    }
                    ui.error?.let { Text(it, style = AppType.sm, color = DirD.fail, textAlign = TextAlign.Center) }
                    AppButton(
                        text = if (ui.busy) "..." else "دریافت کد پیامکی",
                        modifier = Modifier.fillMaxWidth(),
                        kind = BtnKind.Primary,
                        glow = true,
                        enabled = !ui.busy,
                    ) { model.sendCode("sms") }
                    // This condition is the exact negation of the one above, so exactly one of the
                    // link and the referral field is shown.
                    if (!referralOpen && ui.referralCode.isEmpty()) {
                        Text(
                            "کد دارم",
                            modifier = Modifier.clickableIf(true) { referralOpen = true },
                            color = DirD.ink3,
                            style = AppType.sm.copy(fontSize = 12.sp),
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                    Text("یا", color = DirD.ink3, style = AppType.sm.copy(fontSize = 12.sp))
                    // This gate only blocks taps while busy. The link stays visible and keeps its
                    // accent color.
                    Text(
                        "دریافت کد با بله",
                        modifier = Modifier.clickableIf(!ui.busy) { model.sendCode("bale") },
                        color = DirD.accent,
                        style = LinkText,
                    )
                    Text(
                        "سریع‌تر و مناسب کاربران خارج از ایران",
                        color = DirD.ink2,
                        textAlign = TextAlign.Center,
                        style = AppType.sm.copy(fontSize = 12.sp),
                    )
                } else {
                    // Any channel value other than "bale" gets the SMS wording.
                    val bale = ui.channel == "bale"
                    Text(if (bale) "کد ارسال‌شده به بله رو وارد کن" else "کد پیامک‌شده رو وارد کن", style = LinkText, color = DirD.ink)
                    Text(ui.phone, color = DirD.ink2, style = AppType.sm)
                    // `mask = true` applies `postHogMask`, which hides the entered code from
                    // PostHog session recordings.
                    Field(
                        value = ui.code,
                        onValueChange = model::setCode,
                        placeholder = "------",
                        mask = true,
                    )
                    ui.error?.let { Text(it, style = AppType.sm, color = DirD.fail, textAlign = TextAlign.Center) }
                    AppButton(
                        text = if (ui.busy) "..." else "ورود",
                        modifier = Modifier.fillMaxWidth(),
                        kind = BtnKind.Primary,
                        glow = true,
                        enabled = !ui.busy,
                    ) { model.verify() }
                    // While `resendIn` is positive, the resend link is replaced by a countdown
                    // formatted by `formatElapsed`. An SMS resend therefore becomes tappable only
                    // once the value reaches zero or below.
                    if (ui.resendIn > 0) {
                        Text(
                            "ارسال مجدد کد پیامکی تا ${formatElapsed(ui.resendIn)}",
                            color = DirD.ink3,
                            style = AppType.sm,
                            textAlign = TextAlign.Center,
                        )
                    } else {
                        // On the bale channel the link reads as a first SMS send rather than a
                        // resend. Both wordings call `sendCode("sms")`.
                        Text(
                            if (bale) "ارسال کد پیامکی" else "ارسال مجدد کد پیامکی",
                            modifier = Modifier.clickableIf(!ui.busy) { model.sendCode("sms") },
                            color = DirD.accent,
                            style = LinkText,
                        )
                    }
                    // Unlike the SMS resend, this link ignores the countdown, so a bale code can
                    // be requested at any time when not busy.
                    Text(
                        "دریافت کد با بله",
                        modifier = Modifier.clickableIf(!ui.busy) { model.sendCode("bale") },
                        color = DirD.accent,
                        style = LinkText,
                    )
                    // `back()` is disabled while busy, so the phone number cannot be changed
                    // mid-request.
                    AppButton(
                        text = "تغییر شماره",
                        modifier = Modifier.fillMaxWidth(),
                        kind = BtnKind.Ghost,
                        glow = true,
                        enabled = !ui.busy,
                    ) { model.back() }
                }
            }

            // The privacy notice appears only on the phone step. The else branch keeps a third,
            // zero-height child so the form does not shift under `SpaceBetween`.
            if (ui.step == LoginStep.Phone) {
                Column(
                    Modifier.fillMaxWidth().padding(bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "با ادامه، حریم خصوصی را می‌پذیری",
                        color = DirD.ink2,
                        textAlign = TextAlign.Center,
                        style = AppType.sm.copy(fontSize = 12.sp),
                    )
                    // This uses plain `clickable`, not `clickableIf`, so the privacy page opens
                    // even while busy.
                    Text(
                        "سیاست حفظ حریم خصوصی",
                        modifier = Modifier.clickable { showPrivacy = true },
                        color = DirD.accent,
                        textAlign = TextAlign.Center,
                        style = AppType.sm.copy(fontSize = 12.sp),
                    )
                }
            } else Spacer(Modifier.height(0.dp))
        }
    }
}

/**
 * Shared 14sp medium style for the prompts and the accent-colored links.
 */
private val LinkText = AppType.sm.copy(fontSize = 14.sp, fontWeight = FontWeight.Medium)

/**
 * When disabled, this returns the receiver unchanged rather than a disabled `clickable`. No click
 * handling, ripple or click semantics are attached at all.
 */
private fun Modifier.clickableIf(enabled: Boolean, onClick: () -> Unit): Modifier =
    if (enabled) clickable(onClick = onClick) else this

/**
 * The placeholder sits in the same `Box` beneath the text field and is drawn only while the value
 * is empty. Both Done and Go call `onImeAction`; with the defaults, `ImeAction.Default` and an
 * empty lambda, the keyboard action does nothing.
 */
@Composable
private fun Field(
    value: String, onValueChange: (String) -> Unit, placeholder: String,
    imeAction: ImeAction = ImeAction.Default, onImeAction: () -> Unit = {},
    mask: Boolean = false,
) {
    // The interaction source is remembered so focus tracking survives recomposition.
    // `editorFieldFrame` uses the collected focus flag to style the frame.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Box(
        Modifier.fillMaxWidth().editorFieldFrame(focused).padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (value.isEmpty()) {
            Text(placeholder, style = AppType.body, color = DirD.ink3, textAlign = TextAlign.Center)
        }
        // Only the text field is forced to left-to-right, so digits and the cursor run left to
        // right inside a right-to-left layout. The placeholder keeps the surrounding direction but
        // is centered either way.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth().then(if (mask) Modifier.postHogMask() else Modifier),
                textStyle = AppType.body.copy(color = DirD.ink, textAlign = TextAlign.Center),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = imeAction),
                keyboardActions = KeyboardActions(onDone = { onImeAction() }, onGo = { onImeAction() }),
                interactionSource = interaction,
                cursorBrush = SolidColor(DirD.accent),
            )
        }
    }
}

/**
 * Uses the same frame, placeholder and left-to-right arrangement as `Field`, plus a label above.
 * It has no keyboard actions, so pressing the IME key does not submit.
 */
@Composable
private fun ReferralField(value: String, onValueChange: (String) -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "کد دعوت",
            color = DirD.ink2,
            style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal),
        )
        Box(
            Modifier.fillMaxWidth().editorFieldFrame(focused).padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (value.isEmpty()) {
                Text("اختیاری", style = AppType.body, color = DirD.ink3, textAlign = TextAlign.Center)
            }
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = AppType.body.copy(color = DirD.ink, textAlign = TextAlign.Center),
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        keyboardType = KeyboardType.Ascii,
                        imeAction = ImeAction.Default,
                    ),
                    interactionSource = interaction,
                    cursorBrush = SolidColor(DirD.accent),
                )
            }
        }
        // `isNotBlank` hides the bonus line for whitespace-only input. Because the caller checks
        // `isNotEmpty`, that same input still keeps this field visible.
        if (value.isNotBlank()) {
            Text(
                "با این کد دعوت، اولین خریدت ۱۵ دقیقه هدیه می‌گیری.",
                color = DirD.ok,
                textAlign = TextAlign.Center,
                style = AppType.sm.copy(fontSize = 12.sp),
            )
        }
    }
}
