/*
 * Shows the gift queue held by GiftViewModel in a modal bottom sheet. The head of model.queue
 * picks the displayed gift, and model.override, when its item id matches that gift, switches to
 * the failed or claimed view; a matching claiming override keeps the pending view with its actions
 * locked. GiftSheet owns the sheet state and shows or hides it as the queue head changes. The
 * private content composables draw one of three layouts and pass button taps back to the model.
 * While any claim is in flight, the sheet refuses swipes, scrim taps and dismiss requests.
 */
package ir.belrivel.notes.ui.gifts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.belrivel.notes.net.ApiClient.GiftItem
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.AppSheet
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.CircleTone
import ir.belrivel.notes.ui.components.StatusCircle
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.util.formatMinutes
import ir.belrivel.notes.util.formatMinutesParts
import ir.belrivel.notes.util.jalaliDayMonth

/**
 * Shared body style for messages in all three layouts; the 28sp line height is twice the 14sp font
 * size.
 */
private val GiftBody = AppType.sm.copy(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 28.sp)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GiftSheet(
    model: GiftViewModel = viewModel(),
    onEntitlementsChanged: () -> Unit = {},
) {
    // Keep the last entry shown while the sheet animates out.
    var displayed by remember { mutableStateOf<GiftQueueEntry?>(null) }
    // head becomes null when the queue empties, but displayed keeps the last entry so the hide
    // animation still has content to draw.
    val head = model.queue.firstOrNull()
    head?.let { displayed = it }
    // Returns before any sheet is composed until some entry has been displayed.
    val current = displayed ?: return
    // An override for a different gift id is ignored, so current's own kind decides the layout.
    val activeOverride = model.override?.takeIf { it.item.id == current.item.id }
    val claiming = activeOverride is GiftOverride.Claiming

    // The lambda reads model.override each time it is called, so it blocks sheet value changes
    // while a claim for any item is Claiming, not just the displayed one.
    val confirmValueChange = remember(model) {
        { _: SheetValue -> model.override !is GiftOverride.Claiming }
    }
    val sheetState: SheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = confirmValueChange,
    )
    // Keyed on `head`, so the next queued entry is shown again after a swipe or scrim dismissal.
    // Moving from one queued entry to the next keeps the sheet open, as `show()` runs only when hidden.
    LaunchedEffect(head) {
        if (head != null) {
            if (!sheetState.isVisible) sheetState.show()
        } else {
            // hide() suspends until the animation ends, and only then is displayed cleared, which
            // makes GiftSheet return early and drop the sheet.
            sheetState.hide()
            displayed = null
        }
    }
    // Holds an id only when the matching override is Claimed, so the effect below runs each time
    // that id changes to a new non-null value.
    val claimedId = (activeOverride as? GiftOverride.Claimed)?.item?.id
    LaunchedEffect(claimedId) {
        if (claimedId != null) onEntitlementsChanged()
    }

    // Like confirmValueChange, this checks model.override without matching ids, so no dismissal
    // goes through during any claim.
    fun requestDismiss() {
        if (model.override is GiftOverride.Claiming) return
        model.dismiss(current)
    }

    AppSheet(onDismiss = ::requestDismiss, sheetState = sheetState) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Failed and Claimed overrides take priority; a null or Claiming override falls to the
            // else branch, where Claiming keeps the pending layout with its buttons disabled.
            when (activeOverride) {
                is GiftOverride.Failed ->
                    FailedContent(
                        item = activeOverride.item,
                        outcome = activeOverride.outcome,
                        onRetry = { model.onRetry(activeOverride.item) },
                        onClose = { model.onCloseFailed(activeOverride.item) },
                    )
                is GiftOverride.Claimed ->
                    CelebrateContent(activeOverride.item) { model.onGreat(activeOverride.item) }
                else ->
                    if (current.kind == GiftKind.CELEBRATE) {
                        // CELEBRATE entries are shown straight away as activated, with the same
                        // button as a fresh Claimed result.
                        CelebrateContent(current.item) { model.onGreat(current.item) }
                    } else {
                        PendingContent(
                            item = current.item,
                            claiming = claiming,
                            onClaim = { model.onClaim(current.item) },
                            onLater = { model.onLater(current.item) },
                        )
                    }
            }
        }
    }
}

@Composable
private fun GiftBadge(vector: ImageVector, tone: CircleTone) = StatusCircle(
    vector, tone,
    Modifier.padding(top = 8.dp, bottom = 16.dp),
    size = 28.dp,
)

@Composable
private fun GiftFacts(item: GiftItem, expiryLabel: String?) {
    // Lays out three facts in a bordered card; FlowRow moves whole spans to a new centred line
    // when they do not fit.
    FlowRow(
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(DirD.surface, RoundedCornerShape(12.dp))
                .border(1.dp, DirD.line, RoundedCornerShape(12.dp))
                .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FactSpan(label = "پلن", value = item.planName, detail = null)
        // formatMinutesParts must return at least one part, since first() is used. With parts A
        // and B, the span shows A's value, then detail is A's unit followed by " و B.value
        // B.unit"; further parts are appended the same way.
        val parts = formatMinutesParts(item.minutes)
        FactSpan(
            label = "",
            value = parts.first().value,
            detail =
                parts.first().unit +
                    parts.drop(1).joinToString("") { " و ${it.value} ${it.unit}" },
        )
        // With no expiry label, the span has an empty label and a fixed fallback value instead.
        FactSpan(label = if (expiryLabel != null) "تا" else "", value = expiryLabel ?: "یک\u200cماهه", detail = null)
    }
}

@Composable
private fun FactSpan(label: String, value: String, detail: String?) =
    Text(
        buildString {
            // Separating spaces are added only next to parts that exist, so an empty label or null
            // detail leaves no stray space.
            if (label.isNotEmpty()) append(label).append(" ")
            append(value)
            // softWrap off and a single line keep each fact whole, so wrapping happens only
            // between spans.
            if (detail != null) append(" ").append(detail)
        },
        style = AppType.xs.copy(fontSize = 12.sp),
        color = DirD.ink,
        softWrap = false,
        maxLines = 1,
    )

@Composable
private fun GiftMessage(item: GiftItem) {
    // A blank message hides the whole block, including the sender line.
    if (item.message.isBlank()) return
    Column(
        Modifier.fillMaxWidth().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            item.message,
            Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = DirD.ink,
            style = GiftBody,
        )
        Text(
            text = "از طرف ${item.senderName}",
            modifier = Modifier.fillMaxWidth(),
            style = AppType.xs.copy(fontWeight = FontWeight.Normal, fontSize = 12.sp),
            color = DirD.ink2,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun CelebrateContent(item: GiftItem, onGreat: () -> Unit) {
    // Only a positive packageExpiresAt counts as a real expiry; zero or less gives null and the
    // facts card falls back to its fixed value.
    val expiresLabel = if (item.packageExpiresAt > 0) jalaliDayMonth(item.packageExpiresAt) else null
    GiftBadge(AppIcons.check, CircleTone.Ok)
    Text(
        text = "هدیه\u200cی ${item.senderName} فعال شد",
        modifier = Modifier.padding(bottom = 8.dp),
        style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
        color = DirD.ink,
        textAlign = TextAlign.Center,
    )
    Text(
        text = "${formatMinutes(item.minutes)} به حسابت اضافه شد.",
        modifier = Modifier.padding(bottom = 16.dp),
        style = GiftBody,
        color = DirD.ink2,
        textAlign = TextAlign.Center,
    )
    // Adds nothing when the gift message is blank.
    GiftMessage(item)
    Box(Modifier.padding(bottom = 16.dp)) { GiftFacts(item, expiresLabel) }
    AppButton("عالیه", Modifier.fillMaxWidth(), kind = BtnKind.Primary, block = true, onClick = onGreat)
}

@Composable
private fun PendingContent(
    item: GiftItem,
    claiming: Boolean,
    onClaim: () -> Unit,
    onLater: () -> Unit,
) {
    GiftBadge(AppIcons.gift, CircleTone.Accent)
    Text(
        text = "یک هدیه از ${item.senderName} برایت رسیده",
        modifier = Modifier.padding(bottom = 8.dp),
        style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
        color = DirD.ink,
        textAlign = TextAlign.Center,
    )
    Text(
        text =
            "${item.senderName} یک ماه پلن ${item.planName} به شماره\u200cی تو هدیه داده.",
        modifier = Modifier.padding(bottom = 16.dp),
        style = GiftBody,
        color = DirD.ink2,
        textAlign = TextAlign.Center,
    )
    GiftMessage(item)
    // No expiry is known before the claim, so the pending card always shows the fallback value.
    Box(Modifier.padding(bottom = 16.dp)) { GiftFacts(item, null) }
    // Disabled during a claim so onClaim cannot fire twice while the first request runs.
    AppButton(
        text = if (claiming) "در حال فعال\u200cسازی…" else "فعال\u200cسازی هدیه",
        modifier = Modifier.fillMaxWidth(),
        kind = BtnKind.Primary,
        block = true,
        enabled = !claiming,
        onClick = onClaim,
    )
    // Acts as a text button. alpha and the clickable state both follow claiming; clip comes before
    // clickable so the ripple keeps the rounded shape, and the padding after clickable widens the
    // touch area.
    Text(
        text = "بعدا",
        modifier =
            Modifier.padding(top = 12.dp)
                .fillMaxWidth()
                .alpha(if (claiming) 0.35f else 1f)
                .clip(RoundedCornerShape(10.dp))
                .clickable(enabled = !claiming, onClick = onLater)
                .padding(vertical = 8.dp),
        style = AppType.sm.copy(fontWeight = FontWeight.Normal, fontSize = 14.sp),
        color = DirD.accent,
        textAlign = TextAlign.Center,
        softWrap = false,
        maxLines = 1,
    )
}

@Composable
private fun FailedContent(
    item: GiftItem,
    outcome: GiftClaimOutcome,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    // giftClaimCopy turns the outcome and sender name into the title, message and retryable flag
    // used below.
    val copy = giftClaimCopy(outcome, item.senderName)
    GiftBadge(AppIcons.gift, CircleTone.Bad)
    Text(
        copy.title,
        Modifier.padding(bottom = 8.dp),
        style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
        color = DirD.ink,
        textAlign = TextAlign.Center,
    )
    Text(
        copy.message,
        Modifier.padding(bottom = 24.dp),
        style = GiftBody,
        color = DirD.ink2,
        textAlign = TextAlign.Center,
    )
    // The retry button appears only for retryable outcomes, while the close button is always
    // shown.
    if (copy.retryable) {
        AppButton(
            "تلاش دوباره",
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            kind = BtnKind.Primary,
            block = true,
            onClick = onRetry,
        )
    }
    AppButton("بستن", Modifier.fillMaxWidth(), kind = BtnKind.Ghost, onClick = onClose)
}
