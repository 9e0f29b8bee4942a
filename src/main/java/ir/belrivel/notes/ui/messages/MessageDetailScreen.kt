/*
 * Shows one inbox message picked by id and chooses a full-screen layout from the detail that
 * MessagesViewModel has loaded. MessageDetailScreen starts the load, shows a spinner or an error
 * until vm.detail matches the id, then branches. An active unanswered survey goes to SurveyRunner,
 * a closed unanswered survey gets a locked state, an announcement gets its body with CTA and close
 * buttons, and anything else gets SurveyRecap. SurveyRunner keeps the question index, drafts and
 * done flag in the view model and keeps the submitting flag and error text locally. It moves
 * between questions with goToQuestion and sends every draft through vm.submit on the last
 * question. Navigation is handed back through onBack, onFinished and onCta.
 */
package ir.belrivel.notes.ui.messages

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.SubpageHeader
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa
import ir.belrivel.notes.util.jalaliDayMonth

/**
 * Message detail view.
 *
 * Modes off one screen:
 *  - **Announcement**: body scrolls; optional CTA button + secondary "بستن" which dismisses + closes.
 *  - **Survey**: if `kind == survey && !answered` and the survey is active, the screen switches to
 *    [SurveyRunner] with a progress counter and typed inputs. Unanswered surveys that are no longer
 *    active show a locked state; answered surveys render a read-only recap.
 */

/** Title style of the terminal (closed / thank-you) states. */
val TerminalTitle = AppType.sm.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold)

@Composable
fun MessageDetailScreen(
    vm: MessagesViewModel,
    id: String,
    onBack: () -> Unit,
    onFinished: () -> Unit,
    onCta: (CtaTarget) -> Unit,
) {
    // Keyed on id, so the effect runs again whenever the screen is shown for a different message
    // and not on ordinary recompositions.
    LaunchedEffect(id) { vm.open(id) }
    // A detail still held for a previous message is ignored by the id check, so the screen shows
    // the loading state rather than the wrong message.
    val detail = vm.detail?.takeIf { it.item.id == id }
    if (detail == null) {
        // Loading or error.
        Column(Modifier.fillMaxSize().background(DirD.bg)) {
            SubpageHeader("پیام", onBack = onBack)
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null detailError means the load is still pending. The code "gone" picks the
                // no-longer-available text, and any other error picks the connection text.
                if (vm.detailError == null) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = DirD.accent, strokeWidth = 2.5.dp)
                } else {
                    Text(
                        if (vm.detailError == "gone") "این پیام دیگر در دسترس نیست."
                        else "پیام دریافت نشد. اتصال خود را بررسی کن.",
                        color = DirD.ink2, textAlign = TextAlign.Center,
                        style = AppType.sm,
                    )
                    AppButton("برگرد به پیام‌ها", onClick = onBack, kind = BtnKind.Ghost)
                }
            }
        }
        // The early return keeps every branch below from composing while there is no matching
        // detail.
        return
    }

    val item = detail.item
    // Keyed on id, so the flag starts false again for each message.
    val surveyRunning = remember(id) { mutableStateOf(false) }
    val autoRun = item.kind == "survey" && !item.answered && item.status == "active"
    // This is a latch: once set, it stays true for this id even after the item reports answered.
    // The runner therefore keeps showing its own thank-you state after submit instead of dropping
    // to the recap.
    if (autoRun) surveyRunning.value = true

    // Active unanswered surveys are answered in the runner, which takes over the whole screen.
    if (autoRun || (surveyRunning.value && item.kind == "survey")) {
        // Returning right after the runner means nothing else on this screen composes while a
        // survey is being answered.
        SurveyRunner(vm = vm, detail = detail, onBack = onBack, onFinished = onFinished)
        return
    }

    // Unanswered surveys that are no longer active render a locked state.
    if (item.kind == "survey" && !item.answered && item.status != "active") {
        Column(Modifier.fillMaxSize().background(DirD.bg)) {
            SubpageHeader(item.title, onBack = onBack)
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(56.dp).clip(RoundedCornerShape(20.dp)).background(DirD.surface2),
                    contentAlignment = Alignment.Center,
                ) {
                    AppIcon(AppIcons.lock, size = 26.dp, tint = DirD.ink2)
                }
                Text("این نظرسنجی بسته شد", color = DirD.ink, style = TerminalTitle)
                Text(
                    "دیگر پاسخ نمی‌گیرد. هر چه فرستاده بودی سر جایش است.",
                    color = DirD.ink2, textAlign = TextAlign.Center,
                    style = AppType.sm.copy(lineHeight = 26.sp),
                )
            }
            Column(
                Modifier.fillMaxWidth().padding(horizontal = Dimens.pad).padding(bottom = 12.dp)
                    .navigationBarsPadding()
            ) {
                AppButton(
                    "برگرد به پیام‌ها", onClick = onBack, kind = BtnKind.Ghost,
                    modifier = Modifier.fillMaxWidth(), block = true,
                )
            }
        }
        return
    }

    // Detail / recap view ------------------------------------------------------
    Column(Modifier.fillMaxSize().background(DirD.bg)) {
        SubpageHeader(
            title = if (item.kind == "survey") item.title else "پیام",
            onBack = onBack,
        )
        // weight(1f) gives the scrolling body all the height left over, which keeps the
        // announcement buttons below pinned to the bottom.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Any kind other than "announcement" gets the recap. By the branches above, a survey
            // that reaches this point is already answered.
            if (item.kind == "announcement") {
                Announcement(item = item)
            } else {
                // Survey recap
                SurveyRecap(detail = detail)
            }
        }
        if (item.kind == "announcement") {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = Dimens.pad)
                    .padding(top = 8.dp, bottom = 12.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val cta = item.ctaLabel
                // The CTA appears only when both the label and the URL are present; either one
                // alone shows no button.
                if (cta != null && item.ctaUrl != null) {
                    // The analytics event is recorded before the URL is turned into a CtaTarget
                    // and handed to the caller.
                    AppButton(
                        cta, onClick = {
                            PostHogAnalytics.messageCtaClicked()
                            onCta(ctaTarget(item.ctaUrl))
                        },
                        modifier = Modifier.fillMaxWidth(), kind = BtnKind.Primary, block = true,
                    )
                }
                // Closing first asks the view model to dismiss the item and then navigates back.
                AppButton(
                    "بستن", onClick = { vm.dismiss(item); onBack() },
                    modifier = Modifier.fillMaxWidth(), kind = BtnKind.Ghost, block = true,
                )
            }
        }
    }
}

// ---- announcement -----------------------------------------------------------

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Announcement(item: ApiClient.MessageItem) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        LabelPill(item)
        // A createdAt of zero or less counts as missing, so no date pill is shown.
        if (item.createdAt > 0L) Pill(jalaliDayMonth(item.createdAt), ChipTone.Muted)
    }
    Text(item.title, color = DirD.ink, style = AppType.lg.copy(fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 34.sp))
    // A blank body is left out entirely, not rendered as an empty block.
    if (item.body.isNotBlank()) {
        Text(
            item.body, color = DirD.ink2,
            style = AppType.body.copy(fontSize = 15.sp, lineHeight = 30.sp),
        )
    }
}

// ---- survey read-only recap -------------------------------------------------

@Composable
private fun SurveyRecap(detail: ApiClient.MessageDetail) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        AppIcon(AppIcons.check, 18.dp, DirD.ok)
        Text("پاسخ دادی. ممنون.", color = DirD.ok, style = AppType.sm.copy(fontWeight = FontWeight.SemiBold))
    }
    // associateBy keeps the last answer when two answers share a questionId.
    val answers = detail.answers.associateBy { it.questionId }
    detail.questions.forEach { q ->
        val a = answers[q.id]
        // A missing answer shows the skipped label, and free-text kinds show the answer text or an
        // empty string. For choice kinds, the picked labels follow the question's option order,
        // not the answer's key order: options A, B, C with optionKeys [c, a] give "A، C". Keys
        // that match no option are dropped.
        val resolved: String = when {
            a == null -> "رد شد"
            q.kind == "single" || q.kind == "multi" ->
                q.options.filter { o -> a.optionKeys.contains(o.key) }
                    .joinToString("، ") { it.label }
            else -> a.text.orEmpty()
        }
        Column(
            Modifier.fillMaxWidth()
                .clip(Shapes.card).background(DirD.surface, Shapes.card)
                .border(1.dp, DirD.line, Shapes.card)
                .padding(16.dp)
        ) {
            Text(q.text, color = DirD.ink, style = AppType.sm.copy(fontWeight = FontWeight.SemiBold))
            // Skipped questions use the dimmer ink3 colour so they stand apart from real answers.
            Text(
                resolved, color = if (a == null) DirD.ink3 else DirD.ink2,
                style = AppType.sm.copy(fontWeight = FontWeight.Normal, lineHeight = 28.sp),
                modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}

// ---- survey runner ----------------------------------------------------------

/** Spacing between the blocks of a survey question. */
private val QuestionLeadIn = 8.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun SurveyRunner(
    vm: MessagesViewModel,
    detail: ApiClient.MessageDetail,
    onBack: () -> Unit,
    onFinished: () -> Unit,
) {
    val questions = detail.questions
    val total = questions.size
    val item = detail.item
    // Keyed on the item id, so the runner is started once per survey rather than on every
    // recomposition.
    LaunchedEffect(item.id) { vm.startRunner(item.id) }
    // The index, drafts and done flag are read from the view model, so progress lives outside this
    // composable's remembered state.
    val index = vm.runnerIndex
    val drafts = vm.runnerDrafts
    val done = vm.runnerDone
    // submitting and err are remembered locally and are lost when the runner leaves composition.
    var submitting by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    BackHandler {
        // System back steps to the previous question and clears the error. On the first question,
        // or once done, it leaves through onBack.
        if (index != 0 && !done) { err = null; vm.goToQuestion(index - 1) } else onBack()
    }

    // Completed state after a successful submit ------------------------------
    if (done) {
        Column(Modifier.fillMaxSize().background(DirD.bg)) {
            // In the completed state the header back arrow calls onFinished, while system back
            // still calls onBack.
            SubpageHeader(item.title, onBack = onFinished)
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    Modifier.size(56.dp).clip(RoundedCornerShape(20.dp)).background(DirD.okWeak),
                    contentAlignment = Alignment.Center,
                ) {
                    AppIcon(AppIcons.check, 26.dp, DirD.ok)
                }
                Text("ممنون", color = DirD.ink, style = TerminalTitle)
                Text(
                    "جواب‌هایت را می‌خوانیم. اگر از دل همین‌ها چیزی ساخته شد، در همین صندوق خبرت می‌کنیم.",
                    color = DirD.ink2, textAlign = TextAlign.Center,
                    style = AppType.sm.copy(lineHeight = 26.sp),
                )
            }
            AppButton(
                "برگرد به پیام‌ها", onClick = onFinished,
                modifier = Modifier.fillMaxWidth().padding(horizontal = Dimens.pad).padding(bottom = 12.dp)
                    .navigationBarsPadding(),
                kind = BtnKind.Ghost, block = true,
            )
        }
        return
    }

    // An index outside the question list renders nothing below this point.
    val q = questions.getOrNull(index) ?: return
    val draft = drafts[q.id]
    // With total 3, only index 2 counts as last, and that switches the primary button from next to
    // submit.
    val isLast = index == total - 1

    // Whether "Next" is enabled for the current answer
    val ok = canAdvance(q, draft)

    // Submits on the last question, otherwise moves to the next one.
    fun advance(goFinish: Boolean) {
        if (goFinish) {
            submitting = true; err = null
            // The callback clears submitting first. A null error marks the runner done. An
            // "invalid_answer" error jumps to the question it names and shows the needs-an-answer
            // text. Any other error shows the retry text and leaves the index where it is.
            vm.submit(item.id, toSubmission(questions, drafts), total) { domainErr ->
                submitting = false
                if (domainErr == null) vm.markRunnerDone()
                else if (domainErr.code == "invalid_answer") {
                    // indexOfFirst gives -1 when no question has that id. The index is then left
                    // alone, but the error text is still set.
                    val questionIndex = questions.indexOfFirst { it.id == domainErr.questionId }
                    if (questionIndex >= 0) vm.goToQuestion(questionIndex)
                    err = "این سؤال جواب لازم دارد"
                } else { err = "ارسال نشد. دوباره امتحان کن." }
            }
        } else vm.goToQuestion(index + 1)
    }

    Column(Modifier.fillMaxSize().background(DirD.bg).imePadding()) {
        SubpageHeader(
            title = item.title,
            onBack = {
                if (index == 0) onBack() else { err = null; vm.goToQuestion(index - 1) }
            },
        )
        // Scrollable question viewport between the header and the bottom action bar.
        val cfg = LocalConfiguration.current
        // Top offset scales with the screen height, capped at 88.dp.
        val topPad = (cfg.screenHeightDp * 0.09f).dp.coerceAtMost(88.dp)
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad).padding(bottom = 20.dp)
                .padding(top = topPad),
            verticalArrangement = Arrangement.spacedBy(QuestionLeadIn),
        ) {
            // Progress & meta row
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The counter is one-based and formatted with fa: index 0 of 5 questions reads as
                // 1 of 5.
                Pill("${fa(index + 1)} از ${fa(total)}", ChipTone.Accent)
                if (q.optional) Pill("اختیاری", ChipTone.Muted)
                if (q.kind == "multi") Pill("چند گزینه", ChipTone.Muted)
            }
            Text(
                q.text,
                style = AppType.lg.copy(fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 32.sp),
                color = DirD.ink,
                modifier = Modifier.padding(top = 4.dp, bottom = QuestionLeadIn),
            )

            when (q.kind) {
                "single", "multi" -> {
                    q.options.forEach { o ->
                        val picked = draft?.keys?.contains(o.key) == true
                        // The multi kind draws checkboxes; every other choice kind draws a
                        // single-select row.
                        OptionRow(
                            label = o.label, selected = picked, checkbox = q.kind == "multi",
                            onClick = {
                                err = null
                                val cur = draft ?: Draft()
                                val next = when (q.kind) {
                                    "single" -> cur.copy(keys = listOf(o.key))
                                    else -> {
                                        // A multi tap toggles the tapped key using the picked
                                        // state from this composition. With keys [a], tapping b
                                        // gives [a, b], and tapping a again then gives [b].
                                        val keys = cur.keys
                                        cur.copy(keys = if (picked) keys - o.key else keys + o.key)
                                    }
                                }
                                vm.setDraft(q.id, next)
                            },
                        )
                    }
                }
                "short_text" -> {
                    // Each keystroke replaces the whole draft with a text-only Draft. The Done key
                    // advances only under the same conditions that enable the primary button.
                    InputBox(
                        value = draft?.text.orEmpty(),
                        onValueChange = { err = null; vm.setDraft(q.id, Draft(text = it)) },
                        placeholder = "بنویس…",
                        imeAction = ImeAction.Done,
                        onImeAction = { if (ok && !submitting) advance(isLast) },
                    )
                }
                // Any other kind is answered as long text.
                else -> {
                    // Free-text entry is capped at 2000 characters over several lines and has no
                    // IME action, so only the button advances.
                    InputBox(
                        value = draft?.text.orEmpty(),
                        onValueChange = { err = null; vm.setDraft(q.id, Draft(text = it)) },
                        placeholder = "هرچه به ذهنت می‌رسد…",
                        max = 2000, singleLine = false,
                    )
                }
            }

            if (err != null) {
                // err is a delegated property, which Kotlin cannot smart-cast, so the null check
                // above is followed by !!.
                Text(
                    err!!,
                    color = DirD.fail,
                    style = AppType.sm.copy(fontWeight = FontWeight.SemiBold),
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // The spacer keeps the last block off the bottom edge of the scroll area when it is
            // scrolled fully down.
            Spacer(Modifier.height(8.dp))
        }

        // Bottom action
        Column(
            Modifier.fillMaxWidth().padding(horizontal = Dimens.pad)
                .padding(top = 8.dp, bottom = 8.dp).navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The button stays disabled while a submit is in flight, so a second tap cannot send
            // the answers twice.
            AppButton(
                text = if (submitting) "در حال ارسال…" else if (isLast) "ثبت پاسخ‌ها" else "بعدی",
                onClick = { advance(isLast) },
                modifier = Modifier.fillMaxWidth(),
                kind = BtnKind.Primary,
                block = true,
                enabled = ok && !submitting,
            )
            // Only optional questions offer the skip link.
            if (q.optional) {
                Text(
                    "این یکی را رد کن",
                    color = DirD.ink2,
                    style = AppType.sm.copy(fontWeight = FontWeight.SemiBold),
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(enabled = !submitting) {
                        // Skipping clears this question's draft before advancing, and on the last
                        // question advancing submits.
                        vm.setDraft(q.id, null)
                        advance(isLast)
                    }.padding(horizontal = 12.dp, vertical = 10.dp),
                )
            }
        }
    }
}
