/*
 * Renders the account tab: a header, a scrolling body and a bottom tab bar. The body shows a retry
 * message or a spinner while the profile `me` is null, and the balance card, plan buttons, grouped
 * settings rows and version stamp once it is loaded. Every overlay is driven by a saveable flag
 * declared in AccountScreen: the paywall, referral screen, support sheet, channels sheet, gift
 * sheet and logout dialog. Each is drawn after the main column in the same Box, so it stacks on
 * top. Billing goes through BillingViewModel: opening the paywall loads prices, a purchase calls
 * vm.purchase, and a Success state pushes the returned profile back through onMeRefresh. A changed
 * resetKey closes the overlays once per new value.
 */
package ir.belrivel.notes.ui.account

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.belrivel.notes.analytics.PostHogAnalytics
import ir.belrivel.notes.billing.PlanLabels
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.support.SupportKind
import ir.belrivel.notes.support.channelsFor
import ir.belrivel.notes.support.recommendedChannel
import ir.belrivel.notes.ui.screenEnter
import ir.belrivel.notes.ui.billing.BillingUiState
import ir.belrivel.notes.ui.billing.BillingViewModel
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.ChannelsSheet
import ir.belrivel.notes.ui.components.ConfirmDialog
import ir.belrivel.notes.ui.components.LocalToaster
import ir.belrivel.notes.ui.components.PageHeader
import ir.belrivel.notes.ui.components.SectionLabel
import ir.belrivel.notes.ui.components.SupportSheet
import ir.belrivel.notes.ui.components.Tab
import ir.belrivel.notes.ui.components.TabBar
import ir.belrivel.notes.ui.gifts.GIFT_NEW_URL
import ir.belrivel.notes.ui.gifts.GiftPurchaseSheet
import ir.belrivel.notes.ui.referral.ReferralScreen
import ir.belrivel.notes.ui.screens.PaywallScreen
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.util.fa
import ir.belrivel.notes.util.formatMinutes
import ir.belrivel.notes.util.formatMinutesParts
import ir.belrivel.notes.util.formatPhone

/**
 * Account tab — balance card, settings rows, invite, support, and sign out.
 */
@Composable
fun AccountScreen(
    me: ApiClient.Me?,
    extra: Int?,
    onSignOut: () -> Unit,
    onNotes: () -> Unit,
    onTasks: () -> Unit,
    onRecord: () -> Unit,
    onHome: () -> Unit = {},
    onChat: () -> Unit = {},
    onMeRefresh: ((ApiClient.Me) -> Unit)? = null,
    /** True when the profile-refresh call failed and we are showing an error + retry. */
    showRetry: Boolean = false,
    onRetry: () -> Unit = {},
    onManageTemplates: () -> Unit = {},
    onManageCollections: () -> Unit = {},
    /** Number of user-owned collections - shown as a trailing count on the
     *  manage row. Hidden on 0. */
    collectionCount: Int = 0,
    /** Opens tag management; [tagCount] uses the same trailing-count pattern
     *  as [collectionCount]. */
    onManageTags: () -> Unit = {},
    tagCount: Int = 0,
    /** Unread messages - shown as a trailing count on the "پیام‌ها"
     *  row. Hidden on 0. */
    unreadMessages: Int = 0,
    onMessages: () -> Unit = {},
    /** Generation token; when it changes, every open overlay is closed. */
    resetKey: Int = 0,
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner. The same
    // BillingViewModel therefore survives recomposition and is shared by the price loading, the
    // purchase call and the reset calls below.
    val vm: BillingViewModel = viewModel()
    // Reading uiState here, rather than inside the effect, lets the LaunchedEffect keyed on
    // billingState restart each time the view model publishes a new state.
    val billingState = vm.uiState
    val context = LocalContext.current
    // The Activity is passed to vm.purchase and used to start the view intents for support links,
    // channels and the gift page.
    val activity = context as Activity
    val toaster = LocalToaster.current
    // Surface the paywall when the user wants to buy or upgrade a plan.
    var showPaywall by rememberSaveable { mutableStateOf(false) }
    // Referral/invite screen.
    var showInvite by rememberSaveable { mutableStateOf(false) }
    // Like the other overlay flags, this uses rememberSaveable, so an open gift sheet stays open
    // across configuration changes and saved-state restoration.
    var showGiftPurchase by rememberSaveable { mutableStateOf(false) }
    // Log out is confirmed via our own dialog, not a native AlertDialog.
    var showLogoutConfirm by rememberSaveable { mutableStateOf(false) }
    // Support sheet (opened by the "پشتیبانی" and "کانال آوازه" rows).
    var supportSheet by rememberSaveable { mutableStateOf<SupportKind?>(null) }
    // Channels sheet.
    var showChannels by rememberSaveable { mutableStateOf(false) }

    // Feed the post-purchase server response back so the displayed balance
    // reflects the new package immediately, without a manual refresh.
    LaunchedEffect(billingState) {
        // This only reacts to Success, handing its `me` to the parent so the balance updates
        // without a manual refresh. Every other state is ignored, and nothing happens when
        // onMeRefresh is null.
        when (billingState) {
            is BillingUiState.Success -> onMeRefresh?.invoke(billingState.me)
            else -> Unit
        }
    }

    // Fetch live prices every time the paywall opens.
    LaunchedEffect(showPaywall) {
        // The effect runs on the first composition and on every change of showPaywall, but only
        // the true value loads prices. Each reopening therefore fetches fresh prices, while
        // closing triggers no call.
        if (showPaywall) vm.loadPrices()
    }

    // Close all overlays when [resetKey] changes. The paywall also resets the VM
    // in-flight state so a pending or failed purchase does not linger.
    var handledResetKey by rememberSaveable { mutableStateOf(resetKey) }
    // handledResetKey is saved and starts equal to the first resetKey, so the first run and a
    // rerun after restoration with the same key both return early. Example: the key is 3 and the
    // stored value is 3, so nothing happens. When the parent passes 4, the values differ, 4 is
    // recorded, and the overlays below close once.
    LaunchedEffect(resetKey) {
        if (resetKey == handledResetKey) return@LaunchedEffect
        handledResetKey = resetKey
        // resetToIdle is called only when the paywall was actually open, matching its onClose
        // below. A pending or failed purchase state is then not carried into the next opening.
        if (showPaywall) {
            showPaywall = false
            vm.resetToIdle()
        }
        showInvite = false
        showGiftPurchase = false
        supportSheet = null
        showChannels = false
    }

    // The outer Box lets the overlays declared after the Column draw over both the scrolling
    // content and the tab bar.
    Box(Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().background(DirD.bg)) {
        PageHeader(
            title = "حساب",
        )

        // weight(1f) gives the scroll column all the height left after the header, so the tab bar
        // stays pinned at the bottom whatever the content length. Both bottom paddings apply after
        // verticalScroll, so they add to the scrolled content.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .screenEnter(Unit)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.pad, vertical = 2.dp)
                // Extra room at the bottom of the scroll column.
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null profile has two states, chosen by showRetry: an error with a retry button
            // that calls onRetry, or a loading card.
            if (me == null) {
                if (showRetry) {
                    // Load failed: show an error with a retry button.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 40.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(Dimens.gap),
                    ) {
                        Text(
                            text = "خطا در بارگذاری اطلاعات حساب",
                            color = DirD.ink2,
                            style = AppType.sm,
                        )
                        AppButton(
                            text = "تلاش دوباره",
                            kind = BtnKind.Ghost,
                            onClick = onRetry,
                        )
                    }
                } else {
                    // The loading card uses the same surface, border and Shapes.big corners as the
                    // balance card that later replaces it.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .background(DirD.surface, Shapes.big)
                            .border(1.dp, DirD.line, Shapes.big)
                            .padding(32.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = DirD.accent,
                            strokeWidth = 2.dp,
                        )
                        Text("در حال بارگذاری…", color = DirD.ink2, style = AppType.sm)
                    }
                }
            } else {
                // Balance card — identity, balance, package breakdown.
                BalanceCard(me = me)

                // Plan CTA (buy or upgrade) plus the invite chip.
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Only the subscription flag from entitlements picks between the two labels.
                    // Both buttons do the same thing: they set showPaywall, which also triggers
                    // the price load above.
                    val hasSubscription =
                        me.entitlements.isSubscriptionActive
                    val ctaLabel = if (hasSubscription) "خرید پلن" else "ارتقای پلن"
                    AppButton(
                        text = ctaLabel,
                        modifier = Modifier.fillMaxWidth(),
                        kind = BtnKind.Primary,
                        onClick = { showPaywall = true },
                    )
                    // This note is static text; it is shown whichever label the button above has.
                    Text(
                        text = "هر پلن ۳۰ روز اعتبار داره و ساعت‌هاش به موجودیت اضافه می‌شه",
                        modifier = Modifier.fillMaxWidth(),
                        color = DirD.ink2,
                        style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal),
                        textAlign = TextAlign.Center,
                    )
                    // Invite CTA — same entry as the "دعوت از دوستان" row, promoted under the plan CTAs
                    // as a compact chip.
                    Text(
                        text = "یا با دعوت دوستان ۱۵ دقیقه هدیه بگیر",
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { showInvite = true }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = DirD.accent,
                        style = AppType.xs.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                        softWrap = false,
                        maxLines = 1,
                    )
                }

                // Settings-style sections in grouped panels.
                RowGroup(title = "شخصی‌سازی") {
                    // The count is shown only when positive, and null hides it. The lambda is
                    // wrapped in parentheses so that `if` yields a composable value; bare braces
                    // would be parsed as the body of the if branch instead.
                    AccountRow(
                        label = "مجموعه‌ها",
                        onClick = onManageCollections,
                        trailing = if (collectionCount > 0) ({ RowCount(collectionCount) }) else null,
                    )
                    // HairLine separators sit between rows only, so the group card's border frames
                    // the first and last rows without doubling a line.
                    HairLine()
                    AccountRow(
                        label = "برچسب‌ها",
                        onClick = onManageTags,
                        trailing = if (tagCount > 0) ({ RowCount(tagCount) }) else null,
                    )
                    HairLine()
                    // The templates row has no trailing content, so only the chevron shows after
                    // its label.
                    AccountRow(
                        label = "قالب‌های یادداشت",
                        onClick = onManageTemplates,
                    )
                    HairLine()
                    // Notification toggle row.
                    NotificationRow(Modifier.fillMaxWidth())
                }

                RowGroup(title = "سایر") {
                    // The unread count follows the same rule as the other counts: it is shown only
                    // above zero.
                    AccountRow(
                        label = "پیام‌ها",
                        onClick = onMessages,
                        trailing = if (unreadMessages > 0) ({ RowCount(unreadMessages) }) else null,
                    )
                    HairLine()
                    // This row opens the same referral overlay as the invite chip under the plan
                    // button. Its trailing gift glyph is always shown.
                    AccountRow(
                        label = "دعوت از دوستان",
                        onClick = { showInvite = true },
                        trailing = { InviteGiftGlyph() },
                    )
                    HairLine()
                    // This only opens the gift sheet. The browser is started from the sheet's own
                    // callback further down.
                    AccountRow(
                        label = "خرید هدیه برای دوستان",
                        onClick = { showGiftPurchase = true },
                    )
                    HairLine()
                    // The analytics event is logged before the sheet flag is set. The download
                    // icon is added only when screenWidthDp is at least 360: a 360 dp screen gets
                    // it, a 320 dp one does not.
                    AccountRow(
                        label = "راه‌های دیگر دسترسی به آوازه",
                        onClick = {
                            PostHogAnalytics.channelsSheetOpened()
                            showChannels = true
                        },
                        trailing =
                            if (LocalConfiguration.current.screenWidthDp >= 360) {
                                { AppIcon(AppIcons.download, 14.dp, DirD.ink3) }
                            } else null,
                    )
                    HairLine()
                    // This row and the next both set supportSheet, one with Support and one with
                    // Channel. A single SupportSheet instance below renders whichever kind is set.
                    AccountRow(
                        label = "پشتیبانی",
                        onClick = { supportSheet = SupportKind.Support },
                    )
                    HairLine()
                    AccountRow(
                        label = "کانال آوازه",
                        onClick = { supportSheet = SupportKind.Channel },
                    )
                    HairLine()
                    // danger switches the label to the fail colour and chevron = false drops the
                    // arrow. Signing out waits for the confirmation dialog rather than happening
                    // on tap.
                    AccountRow(
                        label = "خروج از حساب",
                        onClick = { showLogoutConfirm = true },
                        danger = true,
                        chevron = false,
                    )
                }

                // Version stamp below the sign-out row.
                val versionText = "نسخه ${fa("1.19.0")} (${fa("47")})"
                // The version and build numbers are fixed text passed through fa before display.
                // Single line, centred, no wrapping.
                Text(
                    text = versionText,
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    color = DirD.ink3,
                    style = AppType.sm.copy(fontSize = 11.sp, fontWeight = FontWeight.Normal),
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // onAccount is a no-op because this screen is already the account tab.
        TabBar(
            active = Tab.Account,
            onNotes = onNotes,
            onTasks = onTasks,
            onRecord = onRecord,
            onChat = onChat,
            onAccount = {},
            onHome = onHome,
        )
    }

    // Paywall full-screen overlay.
    if (showPaywall) {
        // me may still be null here and is passed as is. Closing always resets the view model, and
        // storePrices and billingState are passed through for display.
        PaywallScreen(
            me = me,
            onClose = { showPaywall = false; vm.resetToIdle() },
            onPurchase = { product ->
                vm.purchase(activity, product, me = me)
            },
            storePrices = vm.storePrices,
            billingUiState = billingState,
        )
    }

    // Invite/referral screen.
    if (showInvite) {
        // ReferralScreen closes only through its own onClose; the resetKey effect also clears it.
        ReferralScreen(onClose = { showInvite = false })
    }

    // Support-link picker sheet (kind=support or kind=channel).
    supportSheet?.let { kind ->
        SupportSheet(
            kind = kind,
            onChoose = { channel ->
                supportSheet = null
                PostHogAnalytics.supportOpened(kind.slug, channel.slug)
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(channel.urlFor(kind)))
                try {
                    // The sheet is already closed and the analytics event logged before this call.
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the URL built by channel.urlFor(kind), and the catch turns that into a
                    // toast.
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No app can handle the URI. Surface a toast rather than crashing.
                    toaster.show("برنامه‌ای برای باز کردن این لینک پیدا نشد", false)
                }
            },
            onDismiss = { supportSheet = null },
        )
    }

    // Channels sheet, opened from the "راه‌های دیگر دسترسی به آوازه" row.
    if (showChannels) {
        // Both the channel list and the recommended entry are looked up with the same "direct"
        // argument. Launching is handed to launchChannel with placement "sheet" after the sheet
        // closes.
        val channels = channelsFor("direct")
        val recommended = recommendedChannel("direct")
        ChannelsSheet(
            channels = channels,
            recommended = recommended,
            onChoose = { channel ->
                showChannels = false
                launchChannel(activity, toaster, channel, placement = "sheet")
            },
            onDismiss = { showChannels = false },
        )
    }

    // Gift purchase hands off to the web purchase page.
    if (showGiftPurchase) {
        // The sheet closes before GIFT_NEW_URL is opened, so it does not linger even when no app
        // handles the link. That case shows the same toast as the support links.
        GiftPurchaseSheet(
            onOpenBrowser = {
                showGiftPurchase = false
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GIFT_NEW_URL)))
                } catch (_: ActivityNotFoundException) {
                    toaster.show("برنامه‌ای برای باز کردن این لینک پیدا نشد", false)
                }
            },
            onDismiss = { showGiftPurchase = false },
        )
    }

    // Log out confirmation — our own styled dialog (not a native AlertDialog).
    if (showLogoutConfirm) {
        // Only onConfirm calls onSignOut. Dismissing or cancelling just clears the flag and leaves
        // the session untouched.
        ConfirmDialog(
            title = "خروج از حساب؟",
            message = "آیا مطمئن هستید که می‌خواهید از حساب خود خارج شوید؟",
            confirmLabel = "بله، خارج می‌شوم",
            cancelLabel = "انصراف",
            onConfirm = {
                showLogoutConfirm = false
                onSignOut()
            },
            onDismiss = { showLogoutConfirm = false },
        )
    }
    } // close outer Box
}

// ── Balance card ──────────────────────────────────────────────────────────────

@Composable
private fun BalanceCard(me: ApiClient.Me) {
    // The balance card stacks three blocks inside one bordered Shapes.big surface: identity, total
    // balance, then one line per package or an empty notice.
    Column(
        Modifier
            .fillMaxWidth()
            .background(DirD.surface, Shapes.big)
            .border(1.dp, DirD.line, Shapes.big)
            .padding(16.dp),
    ) {
        // Identity row — avatar + phone + plan pill.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Avatar circle.
            Box(
                Modifier
                    .size(48.dp)
                    .background(DirD.accentWeak, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar is a fixed 48 dp accent circle with a user icon; no picture from the
                // profile is shown.
                AppIcon(AppIcons.user, 22.dp, DirD.accent)
            }
            // weight(1f) bounds this column to the width left beside the avatar. A long formatted
            // phone number then ellipsizes on one line instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(
                    text = formatPhone(me.phone),
                    color = DirD.ink,
                    style = AppType.md.copy(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
                    softWrap = false,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Plan pill.
                Text(
                    text = "پلن ${PlanLabels.of(me.entitlements.planId)}",
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .background(DirD.accentWeak, CircleShape)
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    color = DirD.accent,
                    style = AppType.xs.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }

        // Hairline divider between identity and balance block.
        Box(
            Modifier
                .padding(vertical = 16.dp)
                .fillMaxWidth()
                .height(1.dp)
                .background(DirD.line2),
        )

        // ent also supplies the total for the balance text below, independent of which packages
        // are listed.
        val ent = me.entitlements
        // livePackages derives the rows shown from ent.packages. Its result alone chooses between
        // the empty notice and one PackageLine per row.
        val packages = livePackages(ent.packages)
        // Label above the total.
        Text(
            text = "موجودی",
            modifier = Modifier.padding(bottom = 2.dp),
            color = DirD.ink2,
            style = AppType.xs.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
            softWrap = false,
            maxLines = 1,
        )
        // Unit labels render smaller and muted, secondary to the values.
        val subUnitStyle = SpanStyle(
            color = DirD.ink2,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.sp,
        )
        // Each part from formatMinutesParts adds its value in full style, a space, then its unit
        // in the smaller muted subUnitStyle. Parts after the first get a styled " و " separator
        // first, so two parts give "v1 u1 و v2 u2" and a single part gets no separator.
        val totalText = buildAnnotatedString {
            val parts = formatMinutesParts(ent.remaining)
            parts.forEachIndexed { i, part ->
                if (i > 0) {
                    // "و" separator between sibling units (hours & minutes).
                    withStyle(subUnitStyle) { append(" و ") }
                }
                append(part.value)
                append(" ")
                withStyle(subUnitStyle) { append(part.unit) }
            }
        }
        // The "tnum" font feature selects tabular figures, so every digit has the same width.
        // softWrap = false keeps the amount on one line.
        Text(
            text = totalText,
            color = DirD.ink,
            style = AppType.xl.copy(
                fontFeatureSettings = "tnum",
            ),
            softWrap = false,
            maxLines = 1,
        )
        // An empty package list shows a notice in the same PackageText style used by the package
        // lines.
        if (packages.isEmpty()) {
            Text(
                "بسته‌ی فعالی نداری",
                modifier = Modifier.padding(top = 12.dp),
                color = DirD.ink2,
                style = PackageText,
            )
        } else {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Packages render in the order livePackages returns them, spaced 10 dp apart.
                for (pkg in packages) PackageLine(pkg)
            }
        }
    }
}

/**
 * PackageText is the shared base style for package labels, expiry, the empty notice and, at 11 sp,
 * the remaining text.
 */
private val PackageText = AppType.xs.copy(
    fontSize = 12.sp,
    fontWeight = FontWeight.Normal,
)

// One package: label + expiry, a remaining-minutes progress bar, and the remaining text.
@Composable
private fun PackageLine(row: PackageRow) {
    // Each package is three stacked pieces: a label and expiry row, a 4 dp progress track, and a
    // "remaining of total" caption.
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f, fill = false) lets a long label shrink and ellipsize without claiming
            // spare width, so the expiry text always keeps its space. alignByBaseline lines both
            // texts up despite their different weights.
            Text(
                text = row.label,
                modifier = Modifier.alignByBaseline().weight(1f, fill = false),
                color = DirD.ink,
                style = PackageText.copy(fontWeight = FontWeight.SemiBold),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // The expiry never wraps; on a tight row the label ellipsizes instead.
            Text(
                text = row.expiryLabel,
                modifier = Modifier.alignByBaseline().padding(start = 12.dp),
                color = DirD.ink2,
                style = PackageText,
                textAlign = TextAlign.Left,
                softWrap = false,
                maxLines = 1,
            )
        }
        // The outer box is the 4 dp track in the weak accent colour, and the inner box is the
        // filled part. Clipping to Shapes.pill keeps the fill inside the rounded ends.
        Box(
            Modifier
                .padding(top = 4.dp)
                .fillMaxWidth()
                .height(4.dp)
                .clip(Shapes.pill)
                .background(DirD.accentWeak, Shapes.pill),
        ) {
            // The fill fraction is remaining divided by max(1, minutes), clamped to 0..1. Example:
            // 45 of 60 gives 0.75. A total of 0 divides by 1, so there is no division by zero, and
            // a remaining above the total fills the track fully instead of overflowing.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((row.remaining.toFloat() / maxOf(1, row.minutes)).coerceIn(0f, 1f))
                    .clip(Shapes.pill)
                    .background(DirD.accent, Shapes.pill),
            )
        }
        // Both numbers go through formatMinutes and are joined with fixed Persian words, for
        // example "45 min left of 60 min" in formatted form.
        Text(
            text = formatMinutes(row.remaining) + " مانده از " + formatMinutes(row.minutes),
            modifier = Modifier.padding(top = 4.dp),
            color = DirD.ink2,
            style = PackageText.copy(fontSize = 11.sp),
            softWrap = false,
            maxLines = 1,
        )
    }
}

// ── Settings group + rows ───────────────────────────────────────────────────

@Composable
private fun RowCount(count: Int) {
    // The count passes through fa and uses RowValue, the small medium-weight style also used for
    // the row trailers.
    Text(
        text = fa(count),
        color = DirD.ink2,
        style = RowValue,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * RowGroup puts a SectionLabel above a GroupCard and forwards the content lambda so its rows keep
 * ColumnScope.
 */
@Composable
private fun RowGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // Section label.
        SectionLabel(title)
        // Bordered, rounded group card.
        GroupCard(content = content)
    }
}

@Composable
private fun GroupCard(content: @Composable ColumnScope.() -> Unit) {
    // clip comes before background and border, so each row's click ripple is cut to the card's
    // rounded corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(Shapes.card)
            .background(DirD.surface, Shapes.card)
            .border(1.dp, DirD.line, Shapes.card),
        content = content,
    )
}

@Composable
private fun HairLine() {
    // HairLine is a full-width 1 dp line in line2, the same colour as the divider inside the
    // balance card.
    Box(Modifier.fillMaxWidth().height(1.dp).background(DirD.line2))
}

@Composable
private fun AccountRow(
    label: String,
    onClick: () -> Unit,
    danger: Boolean = false,
    chevron: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    // clickable is applied before padding, so the whole padded row, not just the text, is the
    // touch target and ripple area.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes its natural width and never wraps. Only danger rows use the fail colour.
        Text(
            text = label,
            color = if (danger) DirD.fail else DirD.ink,
            style = AccountRowLabel,
            softWrap = false,
            maxLines = 1,
        )
        // This inner Row takes all the remaining width and arranges its content toward End.
        // Trailing content and the chevron therefore sit at the far edge, 8 dp apart.
        Row(
            Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Rows without trailing content pass null, and nothing is drawn here.
            trailing?.invoke()
            if (chevron) AppIcon(AppIcons.chevronL, 16.dp, DirD.ink3)
        }
    }
}

/**
 * RowValue styles trailing counts: 12 sp medium on the xs base.
 */
private val RowValue = AppType.xs.copy(
    fontSize = 12.sp,
    fontWeight = FontWeight.Medium,
)

/**
 * Unlike the other styles in this file, AccountRowLabel is public. It is the 13.5 sp semibold
 * label style for every AccountRow.
 */
val AccountRowLabel =
    AppType.sm.copy(fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
