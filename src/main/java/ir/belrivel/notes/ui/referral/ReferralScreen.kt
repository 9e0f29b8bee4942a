/*
 * Shows the user's referral page: it loads invite data through ApiClient when the screen opens and
 * again on each retry, then renders one of three states (a spinner, an error with a retry button,
 * or the loaded content). The loaded content has four parts: the invite code with copy and share
 * actions, a fixed list of how-it-works steps, optional join and purchase counters, and one row
 * per referred friend. Four remembered state values drive the UI. retryTick is the key of the
 * LaunchedEffect, so incrementing it is the only way to reload. buildShareText assembles the
 * shared message, preferring a store link from StoreUpdate over the server's URL.
 */
package ir.belrivel.notes.ui.referral

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.belrivel.notes.net.ApiClient
import ir.belrivel.notes.ui.components.AppButton
import ir.belrivel.notes.ui.components.AppIcon
import ir.belrivel.notes.ui.components.AppIcons
import ir.belrivel.notes.ui.components.BtnKind
import ir.belrivel.notes.ui.components.Chip
import ir.belrivel.notes.ui.components.ChipKind
import ir.belrivel.notes.ui.components.FormLabel
import ir.belrivel.notes.ui.components.GroupDivider
import ir.belrivel.notes.ui.components.GroupedCard
import ir.belrivel.notes.ui.components.LocalToaster
import ir.belrivel.notes.ui.components.SectionLabel
import ir.belrivel.notes.ui.components.SubpageHeader
import ir.belrivel.notes.ui.components.dashedBorder
import ir.belrivel.notes.ui.theme.AppType
import ir.belrivel.notes.ui.theme.Dimens
import ir.belrivel.notes.ui.theme.DirD
import ir.belrivel.notes.ui.theme.Shapes
import ir.belrivel.notes.ui.update.StoreUpdate
import ir.belrivel.notes.util.fa
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Referral screen: the user's invite code with copy + share actions, how the
// system works, and the friends who signed up / purchased.
private val STEPS = listOf(
    "کد دعوتت رو برای دوستت بفرست",
    "دوستت موقع ثبت‌نام کدت رو وارد می‌کنه",
    "با اولین خریدش به هردوتون ۱۵ دقیقه هدیه می‌رسه",
)

// Minutes granted per purchasing friend
private const val REWARD_MINUTES = 15

/**
 * Its radius matches the 11.dp cornerRadius given to dashedBorder on the code row, so the clip,
 * the fill and the dashed outline follow one outline; change both values together.
 */
private val CodeShape = RoundedCornerShape(11.dp)

// Share text points to the store page when one is known, otherwise to the server's share link.
private fun buildShareText(code: String, serverShareUrl: String): String {
    // The invite code ends the first line, and the link is appended after a newline below it.
    var text = "با کد دعوت من در آواژه ثبت‌نام کن و اولین خریدت ۱۵ دقیقه هدیه بگیر: $code"
    // Both values are read once here, so one share uses a consistent pair even if StoreUpdate
    // changes afterwards.
    val store = StoreUpdate.storeName
    val storeUrl = StoreUpdate.storePageUrl
    // The store branch needs both the name and the URL to be non-null; with a store name but a
    // null page URL, for example, the message falls back to serverShareUrl.
    text += if (store != null && storeUrl != null) {
        "\nآواژه رو از $store نصب کن:\n$storeUrl"
    } else {
        "\n$serverShareUrl"
    }
    return text
}

/**
 * onClose is wired to both the system back gesture and the header's back arrow, so the two paths
 * close the screen the same way.
 */
@Composable
fun ReferralScreen(onClose: () -> Unit) {
    // Intercepts system back while this composable is shown, so back calls onClose instead of the
    // default back handling.
    BackHandler(onBack = onClose)

    val context = LocalContext.current
    val toaster = LocalToaster.current
    val clipboard = LocalClipboardManager.current

    // remember keeps a single ApiClient across recompositions, so retries reuse it rather than
    // building a new client on every frame.
    val api = remember { ApiClient() }

    // Stays null until the first successful fetch; a later failed retry does not clear it.
    var referral by remember { mutableStateOf<ApiClient.Referral?>(null) }
    // Starts as true so the very first frame shows the spinner rather than an empty column before
    // the effect runs.
    var loading by remember { mutableStateOf(true) }
    var hasError by remember { mutableStateOf(false) }
    // Its value is never read for display; it exists only as the effect key, so each increment
    // cancels any running load and starts a new one.
    var retryTick by remember { mutableStateOf(0) }

    // Load referral data (re-runs on retry)
    LaunchedEffect(retryTick) {
        // Both flags are reset at the start of every run, so a retry after an error switches
        // straight back to the spinner.
        loading = true
        hasError = false
        try {
            // The fetch runs on the IO dispatcher, and the result is assigned back in the effect's
            // own context, where Compose state is updated.
            referral = withContext(Dispatchers.IO) { fetchReferral(api) }
        } catch (_: Exception) {
            // Any exception from the fetch ends in the error state; referral keeps whatever value
            // it had before this run.
            hasError = true
        } finally {
            // Runs on both success and failure, so the spinner can never remain after a run has
            // finished.
            loading = false
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(DirD.bg)) {
        SubpageHeader(title = "دعوت از دوستان", onBack = onClose)

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 4.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        // Branch order decides what shows: loading wins over everything, and the error branch
        // comes before the data branch. If no branch matches, the scroll column is simply empty.
        when {
            loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 60.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = DirD.accent,
                        )
                        Text("در حال بارگذاری…", style = AppType.sm, color = DirD.ink2)
                    }
                }
            }

            hasError -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(Dimens.gap),
                ) {
                    Text(
                        text = "خطا در دریافت اطلاعات دعوت. اتصال خود را بررسی کنید.",
                        style = AppType.sm,
                        color = DirD.ink2,
                        textAlign = TextAlign.Center,
                    )
                    // Incrementing the key restarts the LaunchedEffect above; no other code path
                    // reloads the data.
                    AppButton("تلاش دوباره", onClick = { retryTick++ }, kind = BtnKind.Ghost)
                }
            }

            referral != null -> {
                // referral is a delegated var, so Kotlin cannot smart-cast it; the branch
                // condition has already checked it is non-null at this read.
                val data = referral!!

                // Code card
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(Shapes.big)
                        .background(DirD.surface, Shapes.big)
                        .border(1.dp, DirD.line, Shapes.big)
                        .padding(16.dp),
                ) {
                    Text(
                        text = "${fa(REWARD_MINUTES)} دقیقه برای تو، ${fa(REWARD_MINUTES)} دقیقه برای دوستت",
                        style = AppType.sm.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold, lineHeight = 26.sp),
                        color = DirD.ink,
                    )
                    Text(
                        text = "با اولین خرید دوستت، هر دو نفرتون دقیقه هدیه می‌گیرید",
                        modifier = Modifier.padding(top = 6.dp),
                        style = AppType.sm.copy(fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 24.7.sp),
                        color = DirD.ink2,
                    )

                    FormLabel(
                        text = "کد دعوت تو",
                        modifier = Modifier.padding(start = 2.dp, top = 12.dp, end = 2.dp, bottom = 0.dp),
                    )

                    // Start padding is 12.dp but the other sides are 4.dp, so the 36.dp copy
                    // button sits close to the edge while the code text gets some breathing room.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(CodeShape)
                            .background(DirD.accentWeak, CodeShape)
                            .dashedBorder(color = DirD.aline, cornerRadius = 11.dp, strokeWidth = 1.dp)
                            .padding(start = 12.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Code reads left-to-right inside the RTL row
                        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                            // softWrap false and maxLines 1 keep the code on a single line, so it
                            // never breaks in the middle.
                            Text(
                                text = data.code,
                                style = AppType.sm.copy(
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                    letterSpacing = 2.sp,
                                ),
                                color = DirD.ink,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                        // clip comes before clickable, so the touch ripple is circular. The
                        // semantics label gives screen readers a name for this icon-only button.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .clickable(onClick = {
                                    clipboard.setText(AnnotatedString(data.code))
                                    toaster.show("کد کپی شد")
                                })
                                .semantics { contentDescription = "کپی کد" },
                            contentAlignment = Alignment.Center,
                        ) {
                            AppIcon(AppIcons.copy, 18.dp, DirD.accent)
                        }
                    }

                    // The message is built at tap time, so it uses StoreUpdate's values as they
                    // are at that moment, not at composition.
                    AppButton(
                        "هم‌رسانی کد",
                        onClick = {
                            val shareText = buildShareText(
                                code = data.code,
                                serverShareUrl = data.shareUrl,
                            )
                            val shareIntent = Intent().apply {
                                // ACTION_SEND with a text/plain type and EXTRA_TEXT is the
                                // standard Android text share; createChooser with a null title
                                // makes the system picker appear every time.
                                action = Intent.ACTION_SEND
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, shareText)
                            }
                            context.startActivity(Intent.createChooser(shareIntent, null))
                        },
                        kind = BtnKind.Primary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                    )
                }

                // Steps
                Column {
                    SectionLabel("چطور کار می‌کند", Modifier, 8.dp)
                    GroupedCard {
                        // Dividers are drawn only before items after the first, so with three
                        // steps exactly two dividers appear.
                        STEPS.forEachIndexed { index, step ->
                            if (index > 0) GroupDivider()
                            // The index is zero-based, so one is added; the first step is shown as
                            // 1.
                            Text(
                                text = "${fa(index + 1)}. $step",
                                style = AppType.sm,
                                color = DirD.ink,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
                            )
                        }
                    }
                }

                // Friends who signed up / purchased
                val purchasedMinutes = data.purchased * REWARD_MINUTES
                // The counters are hidden only when both counts are zero; with joined = 0 and
                // purchased = 2 they still show. The purchase card credits purchased times
                // REWARD_MINUTES, so 3 purchases reads as 45 minutes.
                val showStats = data.joined > 0 || data.purchased > 0

                Column {
                    SectionLabel("دوستانی که دعوت کردی", Modifier, 8.dp)

                    if (showStats) {
                        // IntrinsicSize.Max together with fillMaxHeight on both cards gives them
                        // equal heights, even when the longer purchase title wraps onto two lines.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(IntrinsicSize.Max)
                                .padding(bottom = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each card takes weight 1f, so the row is split evenly between the
                            // two counters.
                            StatCard(
                                title = "عضو شده",
                                value = fa(data.joined),
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            )
                            StatCard(
                                title = "خرید کرده (${fa(purchasedMinutes)} دقیقه گرفتی)",
                                value = fa(data.purchased),
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight(),
                            )
                        }
                    }

                    GroupedCard {
                        // A single placeholder line replaces the list when the server returns no
                        // referrals, so the card is never empty.
                        if (data.referrals.isEmpty()) {
                            Text(
                                text = "هنوز کسی با کد تو ثبت‌نام نکرده.",
                                style = AppType.sm.copy(fontSize = 13.sp, fontWeight = FontWeight.Normal),
                                color = DirD.ink2,
                                modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp),
                            )
                        } else {
                            // Same divider rule as the steps list: one divider between each pair
                            // of friend rows.
                            data.referrals.forEachIndexed { index, referralItem ->
                                if (index > 0) GroupDivider()
                                ReferralRow(item = referralItem)
                            }
                        }
                    }
                }

            }
        }
        }
    }
}

/**
 * Puts the large value above a smaller centred title; the caller's modifier comes first, so weight
 * and height from the row apply before the card's own clip and padding.
 */
@Composable
private fun StatCard(title: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(Shapes.card)
            .background(DirD.surface, Shapes.card)
            .border(1.dp, DirD.line, Shapes.card)
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = value,
            color = DirD.ink,
            style = AppType.sm.copy(fontSize = 20.sp, fontWeight = FontWeight.ExtraBold),
        )
        // Centred alignment keeps a wrapped title balanced under the number.
        Text(
            text = title,
            textAlign = TextAlign.Center,
            style = AppType.sm.copy(fontSize = 12.sp, fontWeight = FontWeight.Normal),
            color = DirD.ink2,
        )
    }
}

/**
 * One row per referred friend: the masked phone on one side and a status chip on the other.
 */
@Composable
private fun ReferralRow(item: ApiClient.ReferralItem) {
    // Only the exact status string "rewarded" counts as rewarded; any other value, including
    // unrecognised ones, falls back to the plain joined chip.
    val rewarded = item.status == "rewarded"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Phone stays left-to-right inside RTL row
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            // The masked number is forced left-to-right, so its digits and mask characters keep
            // their order inside the right-to-left row.
            Text(
                text = fa(item.phoneMasked),
                style = AppType.sm.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
                color = DirD.ink,
            )
        }
        // The rewarded chip shows item.rewardMinutes as sent by the server, not the local
        // REWARD_MINUTES constant used in the header and counters.
        Chip(
            text = if (rewarded) "+${fa(item.rewardMinutes)} دقیقه" else "عضو شد",
            kind = if (rewarded) ChipKind.Ok else ChipKind.Default,
        )
    }
}
