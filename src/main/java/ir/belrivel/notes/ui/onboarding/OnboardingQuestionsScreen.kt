/*
 * Runs a multi-step onboarding questionnaire whose step order comes from onboardingPath and is
 * recomputed from the current profile on every composition. The main composable keeps the answers
 * in Compose state and writes each change through to OnboardingProfileStore via save. It moves
 * forward with advanceFrom, which reads the path built from the just-updated answers and calls
 * onFinish once no step follows. Each step is drawn in the private QuestionScreen frame, a
 * scrolling question area above fixed Next and Skip controls; the payoff step fills it with
 * NotePreview, built from the PAYOFF sample table. Analytics events are sent for step views,
 * answers, skips and login taps.
 */
package ir.belrivel.notes.ui.onboarding

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.data.OnboardingProfile
import ir.belrivel.notes.data.OnboardingProfileStore
import ir.belrivel.notes.data.isWorkUseCase
import ir.belrivel.notes.data.onboardingPath
import ir.belrivel.notes.data.withUseCase
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.StatusBar
import ir.belrivel.notes.ui.messages.InputBox
import ir.belrivel.notes.ui.messages.OptionRow
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD

// Onboarding questionnaire: the use case, an optional work profile for work use cases, a sample
// note for the chosen use case, and where the user found the app. Answers are saved through
// OnboardingProfileStore.
private data class Choice(val value: String, val label: String, val hint: String? = null)
/**
 * One heading of a sample note; kind picks the item marker in NotePreview: "tasks" draws an empty
 * box, "bullets" a dash, and null or any other value draws no marker.
 */
private data class Section(val name: String, val items: List<String>, val kind: String? = null)
/**
 * Sample content for one use case: title becomes the step title, template follows a fixed prefix
 * in the chip, caption sits above the card, and noteTitle and sections fill the card.
 */
private data class Payoff(
    val title: String,
    val template: String,
    val caption: String,
    val noteTitle: String,
    val sections: List<Section>,
)

/**
 * Options for the first step; value is what gets stored in the profile and looked up in PAYOFF,
 * while label is only what the user sees.
 */
private val USE_CASES = listOf(
    Choice("meeting", "جلسه‌ی کاری"),
    Choice("speech", "سخنرانی و سمینار"),
    Choice("interview", "مصاحبه"),
    Choice("personal", "ویس شخصی"),
    Choice("class", "کلاس و درس"),
)

/**
 * Options for the last question; only the entry that has a hint passes a second line to its
 * OptionRow.
 */
private val FOUND_VIA = listOf(
    Choice("google", "جستجوی گوگل"),
    Choice("store", "کافه‌بازار یا مایکت"),
    Choice("linkedin", "لینکدین"),
    Choice("twitter", "توییتر"),
    Choice("ai", "از یک هوش مصنوعی پرسیدم", "چت‌جی‌پی‌تی، کلاد، دیپ‌سیک"),
    Choice("friend", "معرفی یک دوست"),
)

/**
 * Keyed by USE_CASES values, and each of the five use cases has an entry, so the payoff step finds
 * a sample whenever a listed use case is saved.
 */
private val PAYOFF = mapOf(
    "class" to Payoff(
        "نوت کلاس‌هایت این شکلی می‌شود", "کلاس", "خروجی نمونه‌ی جزوه:",
        "جلسه ۵: مدارهای الکتریکی",
        listOf(
            Section("خلاصه", listOf("قانون اهم و حل یک مدار ساده‌ی سری.")),
            Section("سرفصل‌ها", listOf("قانون اهم", "مقاومت معادل"), "bullets"),
            Section("جزوه‌ی قابل مطالعه", listOf("ولتاژ برابر است با جریان ضربدر مقاومت.")),
        ),
    ),
    "meeting" to Payoff(
        "نوت جلسه‌هایت این شکلی می‌شود", "جلسه", "خروجی نمونه‌ی صورت‌جلسه:",
        "جلسه‌ی هفتگی تیم محصول",
        listOf(
            Section("خلاصه", listOf("درباره‌ی انتشار نسخه‌ی بعدی و اولویت کارها حرف زدیم.")),
            Section("تصمیم‌ها", listOf("نسخه‌ی بعدی پنجشنبه منتشر می‌شود."), "bullets"),
            Section("فهرست کارها", listOf("ارسال طرح نهایی تا پنجشنبه", "هماهنگی جلسه با تیم فنی"), "tasks"),
        ),
    ),
    "speech" to Payoff(
        "نوت سخنرانی‌ها این شکلی می‌شود", "سخنرانی", "خروجی نمونه‌ی سخنرانی:",
        "سخنرانی افتتاحیه‌ی همایش",
        listOf(
            Section("خلاصه‌ی کوتاه", listOf("چرا بازار داخلی هنوز جای رشد دارد.")),
            Section("نکته‌های کلیدی", listOf("رشد از دل محدودیت", "تمرکز روی یک مخاطب مشخص"), "bullets"),
        ),
    ),
    "interview" to Payoff(
        "نوت مصاحبه‌هایت این شکلی می‌شود", "عمومی", "خروجی نمونه‌ی مصاحبه:",
        "مصاحبه با دکتر رضایی",
        listOf(
            Section("خلاصه", listOf("درباره‌ی چالش تأمین منابع در سه سال گذشته.")),
            Section("متن گوینده‌به‌گوینده", listOf("من: مهم‌ترین چالشتان چه بود؟", "دکتر رضایی: تأمین پایدار منابع."), "bullets"),
            Section("نکته‌های کلیدی", listOf("تأمین منابع، سخت‌ترین بخش کار"), "bullets"),
        ),
    ),
    "personal" to Payoff(
        "ویس‌هایت این شکلی می‌شوند", "ویس شخصی", "خروجی نمونه‌ی ویس شخصی:",
        "یادداشت سه‌شنبه",
        listOf(
            Section("خلاصه‌ی کوتاه", listOf("ایده‌هایی برای هفته‌ی بعد.")),
            Section("فهرست کارها", listOf("تماس با تیم پشتیبانی", "نوشتن پیش‌نویس معرفی"), "tasks"),
        ),
    ),
)

/**
 * Shows one step at a time. The current step name lives only in remembered state, while the
 * answers live in profile and are persisted on every save.
 */
@Composable
fun OnboardingQuestionsScreen(onFinish: () -> Unit, onLogin: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the store is created once for this screen rather than on each recomposition.
    val profileStore = remember { OnboardingProfileStore(context) }
    // Read only on first composition; after that this state is the source of truth and the store
    // only receives writes.
    var profile by remember { mutableStateOf(profileStore.read()) }
    // Always starts at the first question, even when saved answers exist, because the step itself
    // is never written to the store.
    var step by remember { mutableStateOf("use_case") }
    // The use case picked on screen but not yet confirmed with "Next"; starts from the saved answer.
    var selectedUseCase by remember { mutableStateOf(profile.useCase) }
    // The step order depends on the answers (see onboardingPath).
    val path = onboardingPath(profile)
    // If step is not in the current path, indexOf gives -1 and the index falls back to 0. Back
    // handling is then disabled and position 1 is reported.
    val stepIndex = path.indexOf(step).coerceAtLeast(0)

    // Keyed on step, so one view event fires per step change rather than per recomposition; the
    // position sent is 1-based, e.g. index 0 reports 1.
    LaunchedEffect(step) {
        PostHogAnalytics.onboardingScreenViewed(step, stepIndex + 1)
    }

    // Sets state first so the UI shows the answer, then persists it. Returning the profile lets a
    // caller hand the same object on to advanceFrom.
    fun save(updatedProfile: OnboardingProfile): OnboardingProfile {
        profile = updatedProfile
        profileStore.write(updatedProfile)
        return updatedProfile
    }

    // Uses the path for the profile just saved rather than the one computed at the top, because
    // the answer may change which steps follow. With a three-step path and currentStep at index 2,
    // getOrNull(3) is null and onFinish runs. A currentStep missing from the path gives -1 + 1 =
    // 0, which moves to the first step.
    fun advanceFrom(currentStep: String, updatedProfile: OnboardingProfile) {
        val currentPath = onboardingPath(updatedProfile)
        val next = currentPath.getOrNull(currentPath.indexOf(currentStep) + 1)
        if (next != null) {
            step = next
        } else {
            onFinish()
        }
    }

    // Intercepts system back only past the first step and goes to the previous entry of the
    // current path; on the first step, back is left to other handlers.
    BackHandler(enabled = stepIndex > 0) { step = path[stepIndex - 1] }

    Column(Modifier.fillMaxSize().background(DirD.bg).imePadding()) {
        StatusBar()
        Box(Modifier.fillMaxWidth()) {
            // Draws one dot more than the path has steps and highlights stepIndex + 1, so the
            // first dot is never the current one. For example, a three-step path at index 0 draws
            // four dots with the second one widened.
            Dots(count = path.size + 1, current = stepIndex + 1)
            // Aligned to the end of the same Box, so it sits on top of the dots row instead of
            // taking its own line.
            LoginTextButton(
                onClick = {
                    PostHogAnalytics.onboardingLoginTapped(step, stepIndex + 1)
                    onLogin()
                },
                modifier = Modifier.align(Alignment.CenterEnd)
                    .padding(top = 3.dp, end = Dimens.pad - 4.dp),
            )
        }
        // Any step name other than the three matched here renders the found-via question.
        when (step) {
            "use_case" -> QuestionScreen(
                title = "بیشتر چه چیزی ضبط می‌کنی؟",
                subtitle = "قالب پیش‌فرض نوت‌هایت را همین جواب می‌سازد. هر وقت خواستی عوضش کن.",
                nextLabel = "ادامه",
                nextEnabled = selectedUseCase != null,
                onNext = {
                    PostHogAnalytics.onboardingUseCaseSelected(selectedUseCase!!)
                    val updated = save(profile.withUseCase(selectedUseCase))
                    advanceFrom("use_case", updated)
                },
                onSkip = {
                    PostHogAnalytics.onboardingQuestionSkipped("use_case")
                    selectedUseCase = null
                    val updated = save(profile.withUseCase(null))
                    advanceFrom("use_case", updated)
                },
            ) {
                // Tapping only changes the local selection, and nothing is saved until Next. That
                // is why Next is disabled while selectedUseCase is null, which also keeps the !!
                // in onNext from failing.
                for (choice in USE_CASES) {
                    OptionRow(
                        label = choice.label,
                        selected = selectedUseCase == choice.value,
                        checkbox = false,
                        rounded = true,
                        onClick = { selectedUseCase = choice.value },
                    )
                }
            }
            "work_profile" -> if (isWorkUseCase(profile.useCase)) {
                // Role and company are edited in local state seeded from the profile and are saved
                // only on Next. There each value is trimmed and a blank one becomes null, so "  "
                // is stored as null; Skip clears both. The fields render only when isWorkUseCase
                // holds for the saved use case.
                var role by remember { mutableStateOf(profile.jobRole ?: "") }
                var company by remember { mutableStateOf(profile.company ?: "") }
                QuestionScreen(
                    title = "کجا و در چه نقشی کار می‌کنی؟",
                    subtitle = "هر دو اختیاری است. خودت بنویس، گزینه‌ای در کار نیست.",
                    nextLabel = "ادامه",
                    onNext = {
                        val updated = profile.copy(jobRole = role.trim().ifBlank { null }, company = company.trim().ifBlank { null })
                        PostHogAnalytics.onboardingWorkProfileSubmitted(updated.jobRole != null, updated.company != null)
                        save(updated)
                        advanceFrom("work_profile", updated)
                    },
                    onSkip = {
                        PostHogAnalytics.onboardingQuestionSkipped("work_profile")
                        val updated = save(profile.copy(jobRole = null, company = null))
                        advanceFrom("work_profile", updated)
                    },
                ) {
                    // Reminder of the use case picked earlier.
                    val useCaseChoice = USE_CASES.firstOrNull { it.value == profile.useCase }
                    // Shown only when the saved use case matches one of USE_CASES.
                    if (useCaseChoice != null) SmallChip(useCaseChoice.label)

                    FieldLabel("نقش")
                    // ImeAction.Next on this field and Done on the company field follow their
                    // order on screen.
                    InputBox(
                        value = role,
                        onValueChange = { role = it },
                        placeholder = "مثلا مدیر محصول",
                        max = 80,
                        imeAction = ImeAction.Next,
                    )
                    FieldLabel("شرکت")
                    InputBox(
                        value = company,
                        onValueChange = { company = it },
                        placeholder = "مثلا دیجی‌کالا",
                        max = 80,
                        imeAction = ImeAction.Done,
                    )
                }
            }
            "payoff" -> {
                // When there is no sample for the use case, such as a null one, this returns from
                // the Column content, so nothing is drawn below the header row for this step.
                val payoff = PAYOFF[profile.useCase] ?: return@Column
                // Every PAYOFF key is also a USE_CASES value, so whenever a payoff was found this
                // lookup succeeds and the subtitle gets a real label.
                val useCaseChoice = USE_CASES.firstOrNull { it.value == profile.useCase }
                // Passes no onSkip, so the frame shows no skip link. Next advances with the
                // profile unchanged and does not save.
                QuestionScreen(
                    title = payoff.title,
                    subtitle = "چون «${useCaseChoice?.label}» را انتخاب کردی.",
                    nextLabel = "شروع کنیم",
                    onNext = {
                        advanceFrom("payoff", profile)
                    },
                    compact = true,
                ) {
                    NotePreview(payoff)
                }
            }
            else -> QuestionScreen(
                title = "آوازه را از کجا پیدا کردی؟",
                subtitle = "یک سؤال از ما، بعد می‌رویم سراغ کار خودت.",
                nextLabel = "ادامه",
                nextEnabled = profile.foundVia != null,
                onNext = {
                    PostHogAnalytics.onboardingFoundViaSelected(profile.foundVia!!)
                    onFinish()
                },
                onSkip = {
                    PostHogAnalytics.onboardingQuestionSkipped("found_via")
                    save(profile.copy(foundVia = null))
                    onFinish()
                },
            ) {
                // Unlike the use-case step, each tap saves foundVia at once, so Next only logs and
                // finishes. Next stays disabled until an option is saved, which keeps its !!
                // valid. Both Next and Skip call onFinish directly instead of advanceFrom.
                for (choice in FOUND_VIA) {
                    OptionRow(
                        label = choice.label,
                        selected = profile.foundVia == choice.value,
                        checkbox = false,
                        hint = choice.hint,
                        rounded = true,
                        onClick = {
                            save(profile.copy(foundVia = choice.value))
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun Dots(count: Int, current: Int) {
    // Every dot is 6dp tall; the current one is stretched to 20dp and accent-colored, the rest are
    // 6dp circles, and the group is centered.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        for (i in 0 until count) {
            Box(
                modifier = Modifier
                    .height(6.dp)
                    .width(if (i == current) 20.dp else 6.dp)
                    .clip(CircleShape)
                    .background(if (i == current) DirD.accent else DirD.line),
            )
        }
    }
}

/**
 * Declared on ColumnScope so the question area can take weight(1f). It fills the height left after
 * the header and the buttons, and scrolls when its content is taller. It must therefore be called
 * directly inside a Column.
 */
@Composable
private fun ColumnScope.QuestionScreen(
    title: String,
    subtitle: String,
    nextLabel: String,
    nextEnabled: Boolean = true,
    onNext: () -> Unit,
    onSkip: (() -> Unit)? = null,
    compact: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Top offset scales with screen height, capped at 56dp; compact screens get none.
    val topDp = if (compact) 0.dp else (LocalConfiguration.current.screenHeightDp * 0.06f).dp.coerceAtMost(56.dp)

    // Padding stacks to a top of 12dp + topDp. On an 800dp-tall screen topDp is 48dp, giving 60dp;
    // on a 1000dp screen 60dp is capped to 56dp, giving 68dp.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Dimens.pad + 4.dp)
            .padding(top = 12.dp, bottom = 20.dp)
            .padding(top = topDp),
        // Compact screens center their content vertically.
        verticalArrangement = if (compact) Arrangement.spacedBy(8.dp, Alignment.CenterVertically) else Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = DirD.ink,
            style = AppType.xl.copy(fontSize = 24.sp, lineHeight = 40.sp),
        )
        Text(
            text = subtitle,
            color = DirD.ink2,
            style = AppType.body.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 28.sp),
            modifier = Modifier.padding(bottom = 10.dp),
        )
        content()
    }

    // Buttons stay at the bottom, outside the scrolling content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dimens.pad + 4.dp)
            .padding(top = 8.dp, bottom = 8.dp)
            .navigationBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // nextEnabled is passed straight through, so each step decides when Next may be used.
        AppButton(
            text = nextLabel,
            modifier = Modifier.fillMaxWidth(),
            kind = BtnKind.Primary,
            rtl = true,
            enabled = nextEnabled,
            onClick = onNext,
        )
        // The skip link exists only on steps that pass onSkip. Clipping before clickable keeps the
        // touch feedback inside the rounded corners.
        if (onSkip != null) {
            Text(
                text = "فعلا رد کن",
                color = DirD.ink2,
                style = AppType.sm.copy(fontWeight = FontWeight.SemiBold),
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onSkip)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
}

// Label above a work-profile input.
@Composable
private fun FieldLabel(text: String) {
    Text(
        text = text,
        color = DirD.ink2,
        style = AppType.xs.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
        modifier = Modifier.padding(top = 8.dp),
    )
}

// Small pill-shaped accent tag.
@Composable
private fun SmallChip(text: String) {
    // Used both for the use-case reminder on the work-profile step and for the template tag in
    // NotePreview.
    Text(
        text = text,
        color = DirD.accent,
        style = AppType.xs.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clip(CircleShape)
            .background(DirD.accentWeak, CircleShape)
            .padding(horizontal = 10.dp, vertical = 3.dp),
    )
}

/**
 * Sample note shown on the payoff screen: a caption, then a card with the template chip,
 * a duration chip, the note title and its sections.
 */
@Composable
private fun NotePreview(payoff: Payoff) {
    // One shape is reused for clip, background and border, so all three share the 22dp corners.
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = payoff.caption,
            color = DirD.ink2,
            style = AppType.xs.copy(fontWeight = FontWeight.SemiBold),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape).background(DirD.surface, shape).border(1.dp, DirD.line, shape)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SmallChip("قالب ${payoff.template}")
                // The duration text is fixed rather than taken from Payoff, so it reads the same
                // for every use case.
                Text(
                    "۴۷ دقیقه",
                    color = DirD.ink2,
                    style = AppType.xs.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(DirD.surface2, CircleShape)
                        .padding(horizontal = 10.dp, vertical = 3.dp),
                )
            }

            Text(
                payoff.noteTitle,
                color = DirD.ink,
                style = AppType.sm.copy(fontWeight = FontWeight.SemiBold),
            )

            // One block per section; items get a marker depending on the section kind.
            for (section in payoff.sections) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(DirD.accent))
                        Text(section.name, color = DirD.ink, style = AppType.xs.copy(fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
                    }
                    // Each item is a top-aligned row, so when an item wraps its marker stays
                    // beside the first line; the task box's 5dp top padding moves it down toward
                    // that line.
                    for (item in section.items) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                            // There is no else branch, so sections with a null kind, such as the
                            // summaries, render their items with no marker.
                            when (section.kind) {
                                "tasks" -> Box(
                                    Modifier
                                        .padding(top = 5.dp)
                                        .size(12.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .border(1.dp, DirD.line, RoundedCornerShape(4.dp)),
                                )
                                "bullets" -> Text("–", color = DirD.accent, style = AppType.snippet)
                            }
                            Text(item, color = DirD.ink2, style = AppType.snippet.copy(fontSize = 12.5.sp, lineHeight = 24.sp))
                        }
                    }
                }
            }
        }
    }
}
