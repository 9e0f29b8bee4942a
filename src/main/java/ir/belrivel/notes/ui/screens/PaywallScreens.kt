/*
 * Builds the purchase screen. Monthly plans appear as one large card each when inflateMonthly is
 * set, and otherwise in the compact layout; hour packs appear as rows. Plans get a confirm step,
 * and a success card replaces everything once billing reports success. priceBlock is the shared
 * pricing rule: each card or row is compared against the first item of its own list. PaywallScreen
 * remembers the product awaiting confirmation and the product last bought, and it reads
 * billingUiState to show the success card, an error banner or a spinner. Views and selections are
 * reported to PostHogAnalytics.
 */
package ir.belrivel.notes.ui.screens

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.billing.PLANS_SUBCOPY
import ir.belrivel.notes.billing.SUBSCRIBER_HEADING
import ir.belrivel.notes.billing.SUBSCRIBER_SUBCOPY
import ir.belrivel.notes.billing.StoreCatalog
import ir.belrivel.notes.billing.StoreProduct
import ir.belrivel.notes.billing.purchaseConfirmCopy
import ir.belrivel.notes.billing.tomanToLabel
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.billing.BillingUiState
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.components.CircleTone
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.Scrim
import ir.belrivel.notes.ui.components.StatusCircle
import ir.belrivel.notes.ui.components.SubpageHeader
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa

// صفحه‌ی خرید: پلن‌های ماهانه (کارت پیشنهادی + ردیف‌های فشرده، یا همه کارت وقتی inflateMonthly)،
// بسته‌های ساعتی، تأیید خرید پلن، و کارت موفقیت وقتی خرید تمام شد.

/** Price of the compact rows. */
internal val CompactPriceStyle = AppType.md.copy(fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)

/**
 * Price of [product] (the server's price when known, else the catalog's), with an anchor at the
 * per-minute rate of the first item of [all] and the percent saved against it.
 */
internal fun priceBlock(product: StoreProduct, all: List<StoreProduct>, storePrices: Map<String, Long>): PriceBlock {
    // A price from storePrices, looked up by sku, wins over the catalog's priceToman.
    fun priceOf(p: StoreProduct) = storePrices[p.sku] ?: p.priceToman
    // all must not be empty, since first() throws on an empty list. Its first item must have
    // nonzero minutes, because the anchor divides by them.
    val base = all.first()
    val price = priceOf(product)
    // Scales the base's rate to this product's minutes, and integer division then rounds down to a
    // whole thousand. Example: a base of 50,000 for 45 minutes and a product of 100 minutes give
    // 5,000,000 / 45 = 111,111, which becomes 111,000.
    val anchor = priceOf(base) * product.minutes / base.minutes / 1000 * 1000
    // Gives the percent saved, rounded down, or zero when the anchor is not above the price.
    // Anchor 500,000 against price 400,000 gives 20. For the base item the anchor is its own price
    // rounded down, so the base never shows a discount.
    val off = if (anchor > price) ((anchor - price) * 100 / anchor).toInt() else 0
    return PriceBlock(tomanToLabel(price), tomanToLabel(anchor), off)
}

/**
 * Works with or without a user: me defaults to null, which counts as free. A paywall view is
 * reported once per entry, labelled with source (or "account" when it is null) and with the
 * subscriber state.
 */
@Composable
fun PaywallScreen(
    me: ApiClient.Me? = null,
    onClose: () -> Unit = {},
    onPurchase: (StoreProduct) -> Unit = {},
    storePrices: Map<String, Long> = emptyMap(),
    billingUiState: BillingUiState = BillingUiState.Idle,
    inflateMonthly: Boolean = false,
    source: String? = null,
) {
    // The user counts as a subscriber only when the flag is exactly true; a missing me,
    // entitlements or flag all count as free.
    val subscriber = me?.entitlements?.isSubscriptionActive == true
    val stateStr = if (subscriber) "subscriber" else "free"
    var confirm by remember { mutableStateOf<ConfirmState?>(null) }
    var bought by remember { mutableStateOf<StoreProduct?>(null) }
    LaunchedEffect(Unit) { PostHogAnalytics.paywallViewed(source ?: "account", stateStr) }
    // Back closes the paywall in every state, including Working and the success card.
    BackHandler(onBack = onClose)
    // Plans ask for confirmation first; a top-up goes straight to the purchase.
    val select: (StoreProduct) -> Unit = { p ->
        PostHogAnalytics.planSelected(p.sku, storePrices[p.sku] ?: p.priceToman)
        if (p.kind == "planpack") confirm = ConfirmState(p) else { bought = p; onPurchase(p) }
    }

    Box(Modifier.fillMaxSize().background(DirD.bg)) {
        // On Success the whole screen is replaced. The title names the product recorded as bought
        // here, or falls back to a generic line. The balance comes from the me carried by the
        // success state.
        if (billingUiState is BillingUiState.Success) {
            PurchaseSuccessCard(
                bought?.let { "${it.title} فعال شد" } ?: "خرید شما ثبت شد",
                remaining = billingUiState.me.entitlements.remaining,
                onDone = onClose,
                modifier = Modifier.fillMaxSize(),
            )
            // Ends the Box here, so no list, spinner or confirm dialog draws under the success
            // card.
            return@Box
        }
        Column(Modifier.fillMaxSize()) {
            SubpageHeader("خرید ساعت", onBack = onClose, isClose = true)
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // An Error state shows its message at the top of the list, and the products stay
                // selectable.
                if (billingUiState is BillingUiState.Error) {
                    Text(billingUiState.message, color = DirD.fail, style = AppType.sm,
                        modifier = Modifier.fillMaxWidth().background(DirD.failWeak, Shapes.card).padding(12.dp))
                }
                // Subscribers get an extra heading above the plans, and the plans are still
                // listed.
                if (subscriber) SectionHeader(SUBSCRIBER_HEADING, SUBSCRIBER_SUBCOPY)
                if (inflateMonthly) {
                    SectionHeader("پلن ماهانه", PLANS_SUBCOPY)
                    // Each plan card is priced against the first plan and shows that plan's own
                    // badge.
                    for (plan in StoreCatalog.plans) PlanHeroCard(plan, StoreCatalog.plans, storePrices, select, plan.badge)
                } else {
                    CompactPlansContent(stateStr, storePrices, select)
                }
                SectionHeader("بسته‌های ساعتی", "به موجودی اضافه می‌شود، بدون انقضا")
                // Packs are priced against the first pack, not against any plan, so discounts in
                // the two lists are independent.
                for (pack in StoreCatalog.packs) CompactProductRow(pack, StoreCatalog.packs, storePrices, select)
            }
        }
        // While Working, a scrim with a no-op dismiss covers the screen and a spinner is centred
        // above it.
        if (billingUiState is BillingUiState.Working) {
            Scrim(onDismiss = {}, color = DirD.scrim)
            CircularProgressIndicator(Modifier.align(Alignment.Center), color = DirD.accent)
        }
        // Only plans reach this dialog. Confirming clears it, records the product for the success
        // title and starts the purchase. Dismissing only clears it and leaves bought as it was.
        confirm?.let { c ->
            val copy = purchaseConfirmCopy(c.product.title, c.product.minutes, subscriber)
            ConfirmDialog(
                title = copy.title,
                message = copy.message,
                confirmLabel = "پرداخت",
                destructive = false,
                onConfirm = { confirm = null; bought = c.product; onPurchase(c.product) },
                onDismiss = { confirm = null },
            )
        }
    }
}

/**
 * A heading and a secondary line, padded above to separate the groups in the scrolling list.
 */
@Composable
internal fun SectionHeader(title: String, sub: String) {
    Column(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 2.dp)) {
        Text(title, style = AppType.subTitle, color = DirD.ink)
        Text(sub, style = AppType.body, color = DirD.ink2, modifier = Modifier.padding(top = 4.dp))
    }
}

/** "N٪ تخفیف" on a green pill. */
@Composable
internal fun DiscountChip(off: Int, fontSize: TextUnit = 11.sp, vMargin: Dp = 0.dp) {
    // vMargin is applied outside the pill's background, so it spaces the chip without enlarging
    // the pill.
    Text(
        "${fa(off)}٪ تخفیف",
        Modifier.padding(vertical = vMargin).background(DirD.okWeak, Shapes.pill).padding(horizontal = 8.dp, vertical = 1.dp),
        color = DirD.ok, style = AppType.chip.copy(fontSize = fontSize), maxLines = 1, softWrap = false,
    )
}

/** The recommended plan, drawn large, with its anchor price struck through and a buy button. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PlanHeroCard(
    plan: StoreProduct,
    plans: List<StoreProduct>,
    storePrices: Map<String, Long>,
    onSelect: (StoreProduct) -> Unit,
    badge: String?,
) {
    // Recomputed on each recomposition from the plan list and the current store prices.
    val block = priceBlock(plan, plans, storePrices)
    Column(
        Modifier.fillMaxWidth().background(DirD.accentWeak, Shapes.big).border(1.5.dp, DirD.accent, Shapes.big)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(plan.title, style = AppType.lg, color = DirD.ink)
            if (badge != null) Chip(badge, kind = ChipKind.Solid)
        }
        Text(plan.minutesLabel, style = AppType.sm, color = DirD.ink2)
        plan.use?.let { Text(it, style = AppType.xs, color = DirD.ink3) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("${block.price} تومان", color = DirD.accent, style = AppType.lg.copy(fontWeight = FontWeight.ExtraBold))
            // The anchor is shown only beside a real discount.
            if (block.off > 0) {
                Text(block.anchor, Modifier.align(Alignment.CenterVertically), color = DirD.ink3,
                    style = AppType.sm.copy(textDecoration = TextDecoration.LineThrough))
                DiscountChip(block.off, vMargin = 4.dp)
            }
        }
        AppButton("خرید ${plan.title}", kind = BtnKind.Primary, block = true) { onSelect(plan) }
    }
}

/** One plan or pack as a tappable row: name and hours on one side, price and discount on the other. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun CompactProductRow(
    product: StoreProduct,
    all: List<StoreProduct>,
    storePrices: Map<String, Long>,
    onSelect: (StoreProduct) -> Unit,
) {
    // all sets the comparison base; PaywallScreen passes the packs list for each pack.
    val block = priceBlock(product, all, storePrices)
    // The whole row is the tap target. A pack selected here is bought straight away, because only
    // planpack items go through confirmation.
    Row(
        Modifier.fillMaxWidth().background(DirD.surface, Shapes.card).border(1.dp, DirD.line, Shapes.card)
            .clickable { onSelect(product) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(product.title, style = AppType.md, color = DirD.ink)
            Text(product.minutesLabel, style = AppType.xs, color = DirD.ink2)
        }
        // With one item per row, the price content stacks vertically instead of sitting side by
        // side.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), maxItemsInEachRow = 1) {
            CompactProductRowPriceContent("${block.price} تومان", block)
        }
    }
}

/** Shown once a purchase went through: a check, [title], the balance now and a done button. */
@Composable
fun PurchaseSuccessCard(title: String, remaining: Int?, onDone: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier sets the size; PaywallScreen passes fillMaxSize, so the content
    // centres vertically on the screen.
    Column(
        modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        StatusCircle(AppIcons.check, CircleTone.Ok, size = 24.dp)
        Text(title, style = ResultTitle, color = DirD.ink, textAlign = TextAlign.Center)
        ResultBalanceCard(remaining)
        // Done calls onDone, which PaywallScreen wires to onClose.
        AppButton("باشه", Modifier.widthIn(max = ResultMaxWidth).fillMaxWidth(), kind = BtnKind.Primary) { onDone() }
    }
}
