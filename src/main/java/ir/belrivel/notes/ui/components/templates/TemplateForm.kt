package ir.belrivel.notes.ui.components.templates

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.posthog.android.replay.PostHogMaskModifier.postHogMask

import ir.belrivel.notes.data.BlockPreset
import ir.belrivel.notes.data.TemplateFormValue
import ir.belrivel.notes.data.defaultBlocks
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.editorFieldFrame
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes


/**
 * محتویات فرم ویرایش یک قالب.
 *
 * @param value    مقدار فعلی فرم
 * @param onChange فرمی با مقدار جدید می‌گیرد
 * @param presets  بخش‌های پیش‌فرض (برای ساخت اولیهٔ «ساختن با بخش‌ها»)
 * @param showName آیا فیلد نام قالب نشان داده شود
 */
@Composable
fun TemplateForm(
    value: TemplateFormValue,
    onChange: (TemplateFormValue) -> Unit,
    presets: List<BlockPreset>,
    showName: Boolean = true,
) {
    // The chosen tab is local UI state and is not stored in TemplateFormValue, so leaving and
    // re-entering the composition starts again on the edit tab.
    var preview by remember { mutableStateOf(false) }
    // Raised by the "build with sections" link of the free-prompt editor.
    val confirmConvert = remember { mutableStateOf(false) }
    var confirmBlocks by confirmConvert

    // Null blocks means the template has no block list; then no tabs are shown and the form holds
    // the free-prompt editor and the settings.
    val blocks = value.blocks

    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        if (showName) {
            Column {
                FieldTitle("نام قالب")
                // Every edit emits a copy of value with one field changed; the form never holds
                // its own copy of the text.
                SheetField(
                    value = value.name,
                    onValueChange = { onChange(value.copy(name = it)) },
                    placeholder = "مثلاً جلسه‌ی کاری",
                    singleLine = true,
                )
            }
        }

        if (blocks != null) {
            ViewTabs(showPreview = preview, onSelect = { preview = it })
        }

        // The target includes the null check so that a leftover preview flag cannot pick the
        // preview branch once blocks become null. Inside, the current blocks are checked first, so
        // null always renders the free-prompt editor.
        AnimatedContent(
            // پیش‌نمایش فقط برای قالبی است که بخش دارد
            targetState = blocks != null && preview,
            transitionSpec = {
                fadeIn(tween(250, easing = FastOutSlowInEasing)) togetherWith
                    fadeOut(tween(150))
            },
            label = "templateFormTab",
        ) { showingPreview ->
            TemplateFormAnimatedContent(showingPreview, blocks, value, onChange, presets, confirmConvert)
        }
    }

    // Confirming replaces the blocks with defaultBlocks(presets) and clears the prompt to an empty
    // string in one copy. Dismissing or tapping outside only closes the dialog and leaves the
    // value untouched.
    if (confirmBlocks) {
        // Turning off the platform default width lets ConfirmDialog set its own width.
        Dialog(
            onDismissRequest = { confirmBlocks = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // The flag is cleared before onChange, so the dialog closes even if the change
            // recomposes the caller.
            ConfirmDialog(
                title = "ساختن با بخش‌ها؟",
                message = "دستور فعلی این قالب کنار گذاشته می‌شود و قالب با بخش‌های پیش‌فرض شروع می‌شود.",
                confirmLabel = "ساختن با بخش‌ها",
                destructive = false,
                onConfirm = {
                    confirmBlocks = false
                    onChange(value.copy(blocks = defaultBlocks(presets), prompt = ""))
                },
                onDismiss = { confirmBlocks = false },
            )
        }
    }
}

/** تب‌های نمای فرم: «ویرایش» / «پیش‌نمایش» */
@Composable
private fun ViewTabs(showPreview: Boolean, onSelect: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Shapes.pill)
            .background(DirD.surface, Shapes.pill)
            .border(1.dp, DirD.line, Shapes.pill)
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The list order is the tab order; the false entry is the edit tab.
        listOf(false to "ویرایش", true to "پیش‌نمایش").forEach { (isPreview, label) ->
            val active = showPreview == isPreview
            // This runs inside forEach over a fixed two-item list, so each tab keeps its own
            // animation state by call position. Changing the list length or order at runtime would
            // shift those states between tabs.
            val bg by animateColorAsState(
                targetValue = if (active) DirD.accent else Color.Transparent,
                animationSpec = tween(250, easing = FastOutSlowInEasing),
                label = "tabBg",
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(Shapes.pill)
                    .background(bg, Shapes.pill)
                    .clickable { onSelect(isPreview) }
                    .semantics { role = Role.Tab; selected = active }
                    .padding(vertical = 7.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (active) DirD.accentInk else DirD.ink2,
                    softWrap = false,
                    maxLines = 1,
                    style = AppType.chip.copy(fontSize = 12.5.sp),
                )
            }
        }
    }
}

/** گزینه‌های سطح جزئیات: (مقدار ذخیره، برچسب فارسی). ترتیب: فشرده → مفصل. */
internal val DETAIL_LEVELS = listOf(
    ApiClient.DETAIL_COMPACT to "فشرده",
    ApiClient.DETAIL_STANDARD to "متعادل",
    ApiClient.DETAIL_FULL to "کامل",
)

/** گزینه‌های زبان یادداشت: (مقدار ذخیره، برچسب فارسی). */
internal val OUTPUT_LANGUAGES = listOf(
    ApiClient.LANG_FA to "فارسی",
    ApiClient.LANG_EN to "انگلیسی",
    ApiClient.LANG_AUTO to "خودکار",
)

/**
 * گروه تنظیمات پایانی فرم: سطح جزئیات، زبان یادداشت و استخراج کارها؛
 * زیر هر کدام توضیح کوتاهی می‌آید که با انتخاب عوض می‌شود.
 */
@Composable
internal fun Settings(value: TemplateFormValue, onChange: (TemplateFormValue) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // If the stored detail level matches none of the options, no segment is highlighted, while
        // detailLevelHint falls into its else branch and shows the middle-level text. The same
        // holds for the language and outputLanguageHint.
        SegmentedChoice(
            title = "یادداشت چقدر مفصل باشد",
            options = DETAIL_LEVELS,
            selected = value.detailLevel,
            hint = detailLevelHint(value.detailLevel),
            onSelect = { onChange(value.copy(detailLevel = it)) },
        )

        SegmentedChoice(
            title = "زبان یادداشت",
            options = OUTPUT_LANGUAGES,
            selected = value.outputLanguage,
            hint = outputLanguageHint(value.outputLanguage),
            onSelect = { onChange(value.copy(outputLanguage = it)) },
        )

        // کارت استخراج کارها؛ لمس کل کارت کلید را عوض می‌کند
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Shapes.card)
                .background(DirD.surface, Shapes.card)
                .border(1.dp, DirD.line, Shapes.card)
                .clickable { onChange(value.copy(extractActions = !value.extractActions)) }
                .semantics { role = Role.Switch }
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Taking the remaining width keeps the switch at its fixed 44dp, however long the text
            // is.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "کارها را از یادداشت استخراج کن",
                    color = DirD.ink,
                    style = SheetRowTitle,
                )
                Text(
                    "کارهای گفته‌شده در یادداشت به فهرست کارها اضافه می‌شوند",
                    color = DirD.ink2,
                    style = SheetRowHint,
                )
            }
            // The switch has no click handler of its own. A toggle happens only through the parent
            // Row's clickable, which flips extractActions.
            TasksSwitch(checked = value.extractActions)
        }
    }
}

/** توضیح کوتاه زیر سطح جزئیات؛ با مقدار انتخاب‌شده عوض می‌شود. */
fun detailLevelHint(
    level: String,
): String = when (level) {
    ApiClient.DETAIL_COMPACT -> "فقط جان کلام. برای ویس‌های کوتاه و پیام‌های شخصی."
    ApiClient.DETAIL_FULL -> "با همه جزئیات. برای کلاس و جلسه‌های طولانی."
    else -> "حد وسط. برای بیشتر یادداشت‌ها و جلسه‌ها."
}

/** توضیح کوتاه زیر زبان یادداشت؛ با مقدار انتخاب‌شده عوض می‌شود. */
fun outputLanguageHint(
    lang: String,
): String = when (lang) {
    ApiClient.LANG_EN -> "یادداشت همیشه انگلیسی نوشته می‌شود. متن کامل به زبان خود صدا می‌ماند."
    ApiClient.LANG_AUTO -> "یادداشت به همان زبانی نوشته می‌شود که در صدا صحبت شده."
    else -> "یادداشت همیشه فارسی نوشته می‌شود. متن کامل به زبان خود صدا می‌ماند."
}

/** عنوان کوچک بالای هر فیلد */
@Composable
internal fun FieldTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 4.dp),
        color = DirD.body,
        style = SheetRowTitle,
    )
}

/**
 * انتخاب یک گزینه از چند گزینهٔ قطعه‌ای، با عنوان بالا و توضیح زیر آن؛
 * گزینهٔ برگزیده با رنگ تأکید پر می‌شود.
 */
@Composable
fun SegmentedChoice(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    hint: String,
    onSelect: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Shapes.card)
            .background(DirD.surface, Shapes.card)
            .border(1.dp, DirD.line, Shapes.card)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, color = DirD.ink, style = SheetRowTitle)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(Shapes.pill)
                .background(DirD.surface, Shapes.pill)
                .border(1.dp, DirD.line, Shapes.pill)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Selection compares the stored value, the first item of each pair, never the Persian
            // label.
            options.forEach { (value, label) ->
                val active = selected == value
                // weight(1f) gives every option an equal share. For example, a 300dp row minus 8dp
                // of padding and two 4dp gaps leaves three cells of about 94.7dp each.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(Shapes.pill)
                        .background(if (active) DirD.accent else Color.Transparent, Shapes.pill)
                        .clickable { onSelect(value) }
                        .padding(vertical = 7.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Labels never wrap, so a long label in a narrow cell is cut off rather than
                    // growing the row's height.
                    Text(
                        label,
                        color = if (active) DirD.accentInk else DirD.ink2,
                        style = AppType.chip,
                        fontSize = 12.sp,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
        Text(hint, color = DirD.ink2, style = SheetRowHint)
    }
}

/** عنوان ردیف‌های کارت تنظیمات */
val SheetRowTitle = AppType.sm.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold)

/** توضیح کوتاه زیر عنوان ردیف‌های کارت تنظیمات */
val SheetRowHint = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp)

/** متن خود فیلدهای ورودی */
val FieldText = AppType.body.copy(fontSize = 14.sp, lineHeight = 24.sp)

/**
 * فیلد ورودی فرم با قاب [editorFieldFrame]؛ تک‌ردیفه یا چندردیفه با کمینهٔ ارتفاع،
 * و متن راهنما وقتی فیلد خالی است.
 */
@Composable
fun SheetField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    singleLine: Boolean,
) {
    // One interaction source feeds both the text field and the focus state, so the frame can
    // reflect focus.
    val focusSource = remember { MutableInteractionSource() }
    val focused by focusSource.collectIsFocusedAsState()

    // The 160dp minimum height applies only to multi-line fields; single-line fields size to their
    // content.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        // متن فیلد در ضبط جلسه پوشانده می‌شود
        modifier = Modifier
            .fillMaxWidth()
            .then(if (singleLine) Modifier else Modifier.heightIn(min = 160.dp))
            .editorFieldFrame(focused)
            .postHogMask(),
        textStyle = FieldText.copy(color = DirD.ink),
        singleLine = singleLine,
        interactionSource = focusSource,
        cursorBrush = SolidColor(DirD.accent),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn in the same top-start Box beneath inner(), so the
                // cursor sits over its first line. It appears only while the value is empty, and
                // an empty placeholder draws nothing.
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    Text(
                        placeholder,
                        color = DirD.ink3,
                        style = FieldText,
                        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                inner()
            }
        },
    )
}

/**
 * کلید دوحالتهٔ استخراج کارها؛ فقط نمایشی است و لمس را کارت والد می‌گیرد.
 * روشن: رنگ تأکید و تکّه در راست، خاموش: رنگ خط و تکّه در چپ، هر دو با انیمیشن.
 */
@Composable
fun TasksSwitch(checked: Boolean) {
    // The track is 44dp by 24dp and the knob is 20dp plus 2dp padding on each side. At offset 0
    // the circle spans 2..22dp from the start edge; at 20dp it spans 22..42dp, leaving the same
    // 2dp gap at the end. Vertically, 24 minus 20 leaves 2dp above and below.
    val knobOffset by animateDpAsState(
        targetValue = if (checked) 20.dp else 0.dp,
        animationSpec = tween(250, easing = LinearOutSlowInEasing),
        label = "tasksKnob",
    )
    // The track color uses the same 250ms spec as the knob, so both finish together.
    val trackColor by animateColorAsState(
        targetValue = if (checked) DirD.accent else DirD.line,
        animationSpec = tween(250, easing = LinearOutSlowInEasing),
        label = "tasksTrack",
    )
    // A 12dp corner on a 24dp-high track gives fully rounded ends.
    Box(
        modifier = Modifier
            .width(44.dp)
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(trackColor, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // تکّهٔ کلید با padding ثابت و آفست تدریجی جابه‌جا می‌شود
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = knobOffset)
                .padding(horizontal = 2.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(DirD.surface, CircleShape),
        )
    }
}

/** زمینهٔ پیش‌نمایش قالب */
internal val PreviewBg = Color(0xFFF3F5F9)
